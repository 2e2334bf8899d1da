/*
 * Stand-in for the PeasyCam library (peasy.PeasyCam), which no registry serves. Written from the
 * sketch's calls alone: a camera that orbits a look-at point, turned by a left drag and moved
 * nearer or farther by the wheel, whose mouse control can be switched off.
 */
package peasy;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

public class PeasyCam {
  private final PApplet parent;
  private final float lookAtX, lookAtY, lookAtZ;
  private float distance;
  private float rotationX, rotationY; // about the horizontal and the vertical axis, in radians
  private boolean mouseControlled = true;
  private boolean leftDrag;
  private int lastX, lastY;

  public PeasyCam(PApplet parent, double lookAtX, double lookAtY, double lookAtZ, double distance) {
    this.parent = parent;
    this.lookAtX = (float) lookAtX;
    this.lookAtY = (float) lookAtY;
    this.lookAtZ = (float) lookAtZ;
    this.distance = (float) distance;
    parent.registerMethod("pre", this);
    parent.registerMethod("mouseEvent", this);
  }

  public void setMouseControlled(boolean mouseControlled) {
    this.mouseControlled = mouseControlled;
  }

  /** Sets the view before each draw(); the projection is left as the sketch has it. */
  public void pre() {
    parent.camera(lookAtX, lookAtY, lookAtZ + distance, lookAtX, lookAtY, lookAtZ, 0, 1, 0);
    parent.translate(lookAtX, lookAtY, lookAtZ);
    parent.rotateX(rotationX);
    parent.rotateY(rotationY);
    parent.translate(-lookAtX, -lookAtY, -lookAtZ);
  }

  public void mouseEvent(MouseEvent event) {
    int action = event.getAction();
    if (action == MouseEvent.PRESS) {
      leftDrag = event.getButton() == PConstants.LEFT;
    } else if (mouseControlled && action == MouseEvent.DRAG && leftDrag) {
      rotationY += (event.getX() - lastX) * 0.01f;
      rotationX -= (event.getY() - lastY) * 0.01f;
    } else if (mouseControlled && action == MouseEvent.WHEEL) {
      // A factor, never a step, so the camera can't pass through the look-at point.
      distance *= (float) Math.pow(1.1, event.getCount());
    }
    lastX = event.getX();
    lastY = event.getY();
  }
}
