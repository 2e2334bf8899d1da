import java.util.ArrayList;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PMatrix3D;

/*
USE:
Preload the scrollbars to taste and hit SPACE to randomize. When done, hit 'x' to dump
the current state into aab-output.dxf

SPACE  - Populate canvas
x      - Dump geometry to aab-output.dxf
*/

public class aab extends PApplet {

ArrayList intermediateSolids = new ArrayList(); //Accumulates all active solids, recursively 
ArrayList finalSolids = new ArrayList(); //Result of post processing operations on intermediateSolids

PeasyCam cam;
PMatrix3D hudMatrix= new PMatrix3D(); //To be used with rect() to create a static HUD for the PeasyCam

PFont font;

public void settings() {
  size(560,760,OPENGL);
}

public void setup() {

  scrollBars.add(new scrollBar(100,1200,400,"Width",0));
  scrollBars.add(new scrollBar(100,1200,400,"Height",0));
  scrollBars.add(new scrollBar(100,1200,400,"Length",0));
  scrollBars.add(new scrollBar(1,17,12,"Max Divisions",1)); 
  scrollBars.add(new scrollBar(00,100,34,"% of Gaps",1)); 
  scrollBars.add(new scrollBar(3,20,4,"Slice/Grid",5)); 
  
  // Taken before PeasyCam exists, so it holds the plain view that pins the HUD to the screen.
  getMatrix(hudMatrix);
  cam = new PeasyCam(this, 0, 0, 0, 800);

  //Load font from /data
  font = loadFont("HelveticaNeue-20.vlw");
  textFont(font, 12);

  // Do the initial subdivision and post processing
  update();  
}

public void draw() {
  background(0);
  
  //Lights on a stick
  pointLight(225, 225, 245, -600, -1200 , 1200); 
  pointLight(140, 140, 110, 600, 1200, -1200);
  noStroke();
  fill(255);
  
  //Draw the solids
  int size = finalSolids.size();
  for(int i=0; i<size; i++) {
    solid s = (solid)finalSolids.get(i);
    pushMatrix();
    // box() is centred on the origin, so move to the solid's centre.
    translate( s.x+s.w/2, s.y+s.h/2, s.z+s.l/2);
    box(s.w,s.h,s.l);
    popMatrix();
  }
  
  //HUD for scrollBars
  noLights();
  pushMatrix();
  hint(DISABLE_DEPTH_TEST);
  resetMatrix();
  applyMatrix(hudMatrix); // see getMatrix (hudMatrix) above, PMatrix3D.. Set at init.
  fill(70);
  rect(303,height-scrollBars.size()*20-30,width-300, scrollBars.size()*20+30);
  for(int i=0; i<scrollBars.size(); i++) {
    ((scrollBar)scrollBars.get(i)).update();
  }
  fill(200);
  text("Hit SPACE to regenerate, X to export", width-223, height-scrollBars.size()*20-10); 
  hint(ENABLE_DEPTH_TEST);
  popMatrix();
  
}

public void keyPressed() {
  // keyCode reports letters by their uppercase code, so a lowercase x also matches 'X'.
  if( keyCode == ' ' ) update(); //Update the geometry, set the scrollBars to proper values
  else if( keyCode=='X' ) export("aab-output.dxf");
}

public void update() {
  
   // Indices follow the order the bars are added in setup.
   float width=((scrollBar)scrollBars.get(0)).getPos();
   float height=((scrollBar)scrollBars.get(1)).getPos();
   float length=((scrollBar)scrollBars.get(2)).getPos();
   
   maxDepth= (int)((scrollBar)scrollBars.get(3)).getPos();
   // E.g. a slider value of 34 gives a probability of 0.34.
   tubeProb= ((scrollBar)scrollBars.get(4)).getPos()/100;
   slice=(int)((scrollBar)scrollBars.get(5)).getPos();  
   
   intermediateSolids = recursor(
     new solid(-width/2,-height/2,-length/2,width,height,length),0); //Create the first solid and run all recursions
   
   // Same list object, so postproc edits intermediateSolids too.
   finalSolids=intermediateSolids;
   //Post processing of geometry
   postproc (finalSolids);
}

public void export(String fn) {
  beginRaw( "processing.dxf.RawDXF", fn );  
  
  int size = finalSolids.size();
  for(int i=0; i<size; i++) {
    solid s = (solid)finalSolids.get(i);
    pushMatrix();
    translate( s.x+s.w/2, s.y+s.h/2, s.z+s.l/2);
    box(s.w,s.h,s.l);
    popMatrix();
  }
  
  endRaw(); 
}
  
final int xplane=0;
final int yplane=1;
final int zplane=2;
int spectrum=20;//range of the random roll
int slice=4;//rolls at or above this slice the solid
int grid=3;
int blank=2;
int maxDepth=0;
float tubeProb=0.0f;

public ArrayList recursor (solid s, int depth) {
  
  //Random roll that picks the behaviour for this solid
  int f = (int)random(spectrum);
  
  solid s1,s2;
  // Vars for bbox
  float x=s.x;
  float y=s.y;
  float z=s.z;
  float w=s.w;
  float h=s.h;
  float l=s.l;
   
  ArrayList recs = new ArrayList();
   // Test order matters: slicing wins whenever f>=slice, so a grid needs grid<=f<slice. With
   // spectrum 20, slice 4 and grid 3 that is only f==3. A Slice/Grid value of 20 never slices; 3
   // or less never grids.
   if ( f>=slice && depth<maxDepth) {
    // Slice s in two along a random axis at a random fraction
    int planeRoll =(int) random(3);
    // p lies in [0.1,0.9), so each half keeps at least 10% of the cut edge.
    float p =0.1f+random(0.8f);
    if (planeRoll==yplane) {
      s1 = new solid(x,y,z,w,h*p,l);
      s2 = new solid(x,y+h*p,z,w,h*(1-p),l);
    }
    else if (planeRoll==xplane) {
      s1 = new solid(x,y,z,w*p,h,l);
      s2 = new solid(x+w*p,y,z,w*(1-p),h,l);
    }
    else {
      s1 = new solid(x,y,z,w,h,l*p);
      s2 = new solid(x,y,z+l*p,w,h,l*(1-p));
    }
    recs.addAll(recursor(s1,depth+1));
    recs.addAll(recursor(s2,depth+1)); 
    return recs;
  }
  else if( f>=grid && depth<maxDepth ) {
    // Grid, divide s into N^3 blocks and either put a solid there, or not
    int n=2;
    
    // Scaling keeps the corner at x,y,z, so s becomes the first of n^3 cells. E.g. w=400 with n=2
    // gives cells at x and x+200.
    s.scale(1.0f/n);
    w=s.w;
    h=s.h;
    l=s.l;
       
    // This one places n^3 pieces within the active solid
    ArrayList rs = new ArrayList();
    // The cell is filled at depth+5, so grids bottom out fast. With maxDepth 12, a grid at depth 8
    // or deeper gets only a gap or a plain block.
    rs.addAll(recursor(s,depth+5)); //skip a few levels
    // An empty fill still keeps the bare cell 80% of the time.
    if (rs.size()==0) if (random(1)>.2f) rs.add(s);
    
    //for each new grid space
    for (int i=0;i<n;i++) {
      for (int j=0;j<n;j++) {
        for (int k=0;k<n;k++) {
          // for each solid that would fit inside it
          for(int cc=0; cc<rs.size(); cc++) {
            // Each cell gets its own copy, so move never shifts a shared solid twice.
            solid ss = ((solid)(rs.get(cc))).cp();
             //instantiate and add the new geometries
            ss.move(i*w,j*h,k*l); 
            recs.add(ss);
          }
        }
      }
    }
 
    return recs;
  }  
   else if( f >=blank && depth > 1 ) {
   // Leave a gap
   return recs;
   }
  else {
    //Simple geometry array
    recs.add(s); 
    return recs;
  }

}

public void postproc(ArrayList solids) {
  //Post process geometry
  float fraction=.02f;
  int size = solids.size();
  // size is read before tube walls are appended, so the walls sit past it and are never shrunk or
  // re-tubed.
  for(int i=0; i<size; i++) {
    
    solid s = (solid)solids.get(i);
    
    float x=s.x;
    float y=s.y; 
    float z=s.z;
    float w=s.w; 
    float h=s.h; 
    float l=s.l;
    // 2% of the smallest edge, e.g. 200x100x50 gives 1 and shrinks it to 198x98x48.
    float border = min(w,min(h,l))*fraction; 

    if (random(1)<tubeProb) {
      // Replace the solid with a hollow tube
      float t= border*2; // thickness
      int c=(int)(random(3));

      if (c==xplane) {
        // tube along the x axis
        solids.add(new solid(x,y,z, w,t,l));
        solids.add(new solid(x,y+h-t,z, w,t,l));
        solids.add(new solid(x,y,z, w,h,t));
        solids.add(new solid(x,y,z+l-t, w,h,t));
      }
      else if (c==yplane) {
        // tube along the y axis
        solids.add(new solid(x,y,z, w,h,t));
        solids.add(new solid(x,y,z+l-t, w,h,t));
        solids.add(new solid(x,y,z, t,h,l));
        solids.add(new solid(x+w-t,y,z, t,h,l));        
      }
      else {
        // tube along the z axis
        solids.add(new solid(x,y,z, w,t,l));
        solids.add(new solid(x,y+h-t,z, w,t,l));
        solids.add(new solid(x,y,z, t,h,l));
        solids.add(new solid(x+w-t,y,z, t,h,l));       
      }
      // Removal shifts later solids down a slot; i-- revisits the one now at i and size-- keeps
      // the bound on the original solids.
      solids.remove(s);//Remove the current solid from the stream
      i--; //decrement the index
      size--;//and the size
    }
    else {
      //Shrink the solid by the border on every side
      s.x+=border;
      s.y+=border;
      s.z+=border;
      s.w-=border*2;
      s.h-=border*2;
      s.l-=border*2;
    }
  }
}

  class solid {
  float x,y,z;
  float w,h,l;
  solid(float tx, float ty, float tz, float tw, float th, float tl) { x=tx;y=ty;z=tz;w=tw;h=th;l=tl; }
  public void scale(float s) {
    this.w*=s;
    this.h*=s;
    this.l*=s;
  }
  public void move(float x,float y, float z) {
    this.x+=x;
    this.y+=y;
    this.z+=z;
  }
  public solid cp() {
    return new solid(this.x, this.y, this.z, this.w, this.h, this.l);  
  }
}

ArrayList scrollBars = new ArrayList(); // place handlers and their defaults here
boolean gLock = false;  // if true, no other scrollbars can be grappled

class scrollBar {
  int xpos = 310;
  /**
   * These initialisers read width, height and scrollBars.size(), so a bar must be built after
   * size() and before being added. Each bar sits 20px above the last, e.g. 740 then 720 at height
   * 760.
   */
  int  dwidth = width;
  int swidth = dwidth-100;
  int sheight = 20;
  int ypos = height-sheight*(scrollBars.size()+1);
  float spos, rpos; // Screen and Real
  int sposMin, sposMax;
  boolean over, locked;
  float smin, smax, srange;
  String label;
  float factor;
 
  scrollBar(float smin_, float smax_ , float spos_, String label_, float factor_) {
    sposMin = xpos ; 
    sposMax = swidth-sheight; 
    
    smin = smin_;
    smax = smax_;
    srange = smax_-smin_;
    
    rpos = constrain(spos_,smin,smax); //Keep the start value within range
    spos = (rpos-smin)*((swidth-xpos-sheight)/srange) + xpos ; //Convert the real value to screen coordinates
    
    label = label_;
    factor=factor_;
    
    textFont(loadFont("HelveticaNeue-20.vlw"), 12);
  }

  public void update() {
    over=false;
    if( mouseX > xpos && mouseX < swidth &&
        mouseY > ypos && mouseY < ypos+sheight ) { over = true; }
        
    // gLock lets one bar hold the mouse at a time; the camera ignores the mouse until release.
    if( mousePressed && over && !gLock) { cam.setMouseControlled(false); locked = true; gLock = true; }
    if(!mousePressed) { cam.setMouseControlled(true); locked = false; gLock = false; }
    
    if(locked) { //See constructor for definition of convertion screen>real coordinates
      // Subtracting half the bar height centres the handle on the cursor.
      spos = constrain(mouseX-sheight/2,sposMin, sposMax);  
      // spos runs 310..440, which maps onto smin..smax before truncation.
      rpos = cutoff ( smin+ (spos-xpos)*(srange/(swidth-xpos-sheight)) ); 
    }
    
    display();
  }
   
  //Truncates the real value to a multiple of 0.001
  public float cutoff (float a) { return a-(a%0.001f) ;  }
   
  public void display() {
    fill(70);
    stroke(240);
    rect(xpos, ypos+5, swidth-xpos, sheight-13); 
    fill(180);
    noStroke();
    if(over && !gLock || locked) { fill(240); }
    rect(spos, ypos+5, 15, sheight-12);
    
    // factor only scales the shown number; getPos returns the raw value.
    if ( factor !=0 ) text (label+": "+(int)(rpos*factor), swidth+5, ypos+sheight-6) ; 
    else text (label, swidth+5, ypos+sheight-8) ;
  }
  
  public float getPos() { return rpos; }
}

public static void main(String[] args) {
  PApplet.main(new String[]{"--bgcolor=#FFFFFF", "aab"});
}
}
