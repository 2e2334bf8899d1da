/*
 * Starts the aab sketch once in a real window, drives it with posted key and mouse events, and
 * checks its generated solids, its view matrix and its DXF export. A draw hook registered before
 * launch copies the OpenGL model-view into the shared static view after each frame, and the mouse
 * test compares those copies. Every helper that posts an event then waits two frames, so the
 * sketch has handled the event before the assertions read its fields. All tests but the last share
 * one running app, so bar positions and camera turns carry from one test to the next;
 * rulesRecursorAndPostproc builds its own aab that is never started.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PMatrix3D;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

/** Runs the sketch as main does, under a display (Xvfb), and posts keys and mouse to it as the window does. */
public class aabTest {
  static aab app = new aab();
  static File sketchPath = new File("target/sketch").getAbsoluteFile();
  /**
   * Written on the animation thread by viewWatcher and read by the test thread.
   */
  static PMatrix3D view; // the model-view after each draw()

  public static class viewWatcher {
    public void draw() { view = ((PGraphicsOpenGL) app.g).modelview.get(); }
  }

  @BeforeClass
  public static void start() throws Exception {
    // Registered before runSketch, so view already holds a matrix from the first frames.
    app.registerMethod("draw", new viewWatcher());
    PApplet.runSketch(new String[] { "--sketch-path=" + sketchPath, "aab" }, app);
    // Three frames let the sketch finish starting up before any test reads its state.
    frames(3);
  }

  static void frames(int n) throws InterruptedException {
    int until = app.frameCount + n;
    // The 60-second deadline fails the test instead of hanging it if the sketch stops drawing.
    long deadline = System.currentTimeMillis() + 60000;
    while (app.frameCount < until) {
      assertTrue("the sketch stopped drawing", System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
  }

  static void key(char c) throws InterruptedException {
    // The window reports a letter's keyCode by its uppercase code.
    app.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, c, Character.toUpperCase(c)));
    frames(2);
  }

  static void drag(int x, int y, int toX) throws InterruptedException {
    int[] actions = { MouseEvent.PRESS, MouseEvent.DRAG, MouseEvent.RELEASE };
    for (int action : actions) {
      // The press lands at x; the drag and the release both land at toX on the same row, with the
      // left button.
      app.postEvent(new MouseEvent(null, 0, action, 0, action == MouseEvent.PRESS ? x : toX, y, PConstants.LEFT, 1));
      frames(2);
    }
  }

  static aab.scrollBar bar(int i) { return (aab.scrollBar) app.scrollBars.get(i); }

  static void assertInsideBars() {
    // Each bar gives a full extent centred on the origin, so a width of 300 allows x from -150 to
    // 150; e absorbs float rounding.
    float w = bar(0).getPos() / 2, h = bar(1).getPos() / 2, l = bar(2).getPos() / 2, e = 0.01f;
    List solids = app.finalSolids;
    assertFalse(solids.isEmpty());
    for (Object o : solids) {
      aab.solid s = (aab.solid) o;
      assertTrue(s.x >= -w - e && s.x + s.w <= w + e);
      assertTrue(s.y >= -h - e && s.y + s.h <= h + e);
      assertTrue(s.z >= -l - e && s.z + s.l <= l + e);
    }
  }

  @Test
  public void startDrawsSolidsInsideTheBarsBox() {
    assertTrue(app.frameCount > 1);
    assertInsideBars();
  }

  @Test
  public void draggingTheWidthBarSetsTheNextWidth() throws Exception {
    aab.scrollBar width = bar(0);
    float before = width.getPos();
    // The press lands 5 pixels right of the slider's left edge and 10 below the bar's top, then
    // drags 30 pixels left.
    drag((int) width.spos + 5, width.ypos + 10, (int) width.spos - 25);
    assertTrue(width.getPos() < before);
    key(' ');
    assertInsideBars();
    // Dragging to the window's right edge must clamp the value at smax.
    drag((int) width.spos + 5, width.ypos + 10, app.width - 1);
    assertEquals(width.smax, width.getPos(), 0.01);
  }

  @Test
  public void spaceRegeneratesFromTheBars() throws Exception {
    Object before = app.finalSolids;
    // Setting rpos moves the slider without a drag.
    bar(2).rpos = 150;
    key(' ');
    assertNotSame(before, app.finalSolids);
    assertInsideBars();
  }

  @Test
  public void mouseTurnsTheViewUnlessItHoldsABar() throws Exception {
    PMatrix3D start = view;
    drag(100, 100, 160);
    assertFalse(java.util.Arrays.equals(start.get(null), view.get(null)));
    PMatrix3D turned = view;
    aab.scrollBar height = bar(1);
    float before = height.getPos();
    drag((int) height.spos + 5, height.ypos + 10, (int) height.spos + 65);
    assertTrue(height.getPos() > before);
    // A drag that starts on a bar must leave the view exactly as it was, so the tolerance is zero.
    assertArrayEquals(turned.get(null), view.get(null), 0f);
  }

  @Test
  public void xExportsTwelveFacesASolid() throws Exception {
    File dxf = new File(sketchPath, "aab-output.dxf");
    dxf.delete();
    key('x');
    List<String> lines = Files.readAllLines(dxf.toPath());
    // A DXF file is a sequence of pairs: a group-code line, then a value line.
    assertEquals(0, lines.size() % 2);
    assertEquals(List.of("0", "SECTION", "2", "ENTITIES"), lines.subList(0, 4));
    assertEquals(List.of("0", "ENDSEC", "0", "EOF"), lines.subList(lines.size() - 4, lines.size()));
    int faces = 0;
    for (int i = 0; i < lines.size(); i += 2) {
      int code = Integer.parseInt(lines.get(i).trim());
      if (code == 0 && lines.get(i + 1).equals("3DFACE")) faces++;
      // Codes 10 to 33 hold the corner coordinates.
      if (code >= 10 && code <= 33) assertTrue(Float.isFinite(Float.parseFloat(lines.get(i + 1))));
    }
    // A box has 6 sides of 2 triangles each, so 12 faces.
    assertEquals(12 * app.finalSolids.size(), faces);
  }

  @Test
  public void rulesRecursorAndPostproc() {
    aab rules = new aab();
    aab.solid s = rules.new solid(1, 2, 3, 40, 50, 60);
    // With maxDepth 0 the solid is returned as it is, unsplit.
    rules.maxDepth = 0;
    ArrayList one = rules.recursor(s, 0);
    assertEquals(1, one.size());
    assertSame(s, one.get(0));
    assertEquals(40, s.w, 0);

    aab.solid a = rules.new solid(0, 0, 0, 200, 100, 50), b = rules.new solid(300, 0, 0, 200, 100, 50);
    ArrayList tubes = new ArrayList(List.of(a, b));
    rules.tubeProb = 1;
    rules.postproc(tubes);
    // With tubeProb 1, each of the two solids is replaced by four walls.
    assertEquals(8, tubes.size());
    assertFalse(tubes.contains(a) || tubes.contains(b));
    for (Object o : tubes) {
      aab.solid wall = (aab.solid) o; // 2% of the smallest edge, 50, on each side makes it 2 thick
      assertEquals(2, Math.min(wall.w, Math.min(wall.h, wall.l)), 1e-4);
    }

    ArrayList shrunk = new ArrayList(List.of(rules.new solid(0, 0, 0, 200, 100, 50)));
    rules.tubeProb = 0;
    rules.postproc(shrunk);
    aab.solid c = (aab.solid) shrunk.get(0);
    // With tubeProb 0 the solid is inset by 1 on every side, so the edge of 200 starting at 0
    // becomes 198 starting at 1.
    assertArrayEquals(new float[] { 1, 1, 1, 198, 98, 48 }, new float[] { c.x, c.y, c.z, c.w, c.h, c.l }, 1e-4f);
  }
}
