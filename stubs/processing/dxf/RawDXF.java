/*
 * Stand-in for Processing's DXF library (processing.dxf.RawDXF), which no registry serves for
 * Processing 4. Written from its callers: beginRaw() creates it by name with the file's path, and
 * the OpenGL renderer hands it each triangle that it flushes. It writes them to an ASCII DXF file,
 * one 3DFACE each, and draws nothing on screen.
 */
package processing.dxf;

import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PGraphics;

public class RawDXF extends PGraphics {
  private PrintWriter writer;
  private final float[] corners = new float[9];
  private int cornerCount;

  public boolean is2D() { return false; }

  public boolean is3D() { return true; }

  public boolean displayable() { return false; }

  public void beginDraw() {
    writer = PApplet.createWriter(new File(path));
    writer.print("0\nSECTION\n2\nENTITIES\n");
  }

  public void endDraw() {
    writer.print("0\nENDSEC\n0\nEOF\n");
    writer.close();
  }

  public void beginShape(int kind) {
    cornerCount = 0;
  }

  public void vertex(float x, float y, float z) {
    corners[cornerCount * 3] = x;
    corners[cornerCount * 3 + 1] = y;
    corners[cornerCount * 3 + 2] = z;
    if (++cornerCount == 3) {
      writeFace();
      cornerCount = 0;
    }
  }

  public void vertex(float x, float y, float z, float u, float v) {
    vertex(x, y, z);
  }

  public void endShape(int mode) {
    cornerCount = 0;
  }

  /** A 3DFACE on layer 0; its fourth corner (13, 23, 33) repeats the third. */
  private void writeFace() {
    writer.print("0\n3DFACE\n8\n0\n");
    for (int corner = 0; corner < 4; corner++) {
      int i = Math.min(corner, 2) * 3;
      writer.print((10 + corner) + "\n" + corners[i] + "\n");
      writer.print((20 + corner) + "\n" + corners[i + 1] + "\n");
      writer.print((30 + corner) + "\n" + corners[i + 2] + "\n");
    }
  }
}
