import javax.microedition.lcdui.Graphics;

public class Actor
{
	public int radius;
	public int[] screenPos = new int[2];

	public int worldX;
	public int worldY;
	public int worldZ;
	public int animIndex; // selects the sprite from the list
	public int frame;
	public int frameIndex;
	public int tick;
	private int loopTarget; // frame to restart from when the sequence ends, -1 to stop
	public int sequence;
	public int flags;
	public boolean finished; // true once the current sequence has ended
	public boolean frozen;
	public Sprite[] animations; // initialized to the shared sprite array

 /**
  * Starts with sequence -1 and finished true, so nothing is drawn until a sequence is set.
  */
 public Actor(int radius, int animIndex)
 {
  this.radius = radius;
  this.animIndex=animIndex;
  this.sequence = -1;
  this.frozen = false;
  this.animations = GameCanvas.animations;
  this.finished = true;
 }

 public final void setSequence (int sequence)
 {
  this.sequence = sequence;
  this.loopTarget = -1;
  finished = false;
  frameIndex=tick=0;
 }

 public final void playSequence(int sequence, int loop)
 {
  setSequence(sequence);
  // Set after setSequence because setSequence resets loopTarget to -1.
  this.loopTarget = loop;
 }

 public final void setWorldPos(int x, int y, int z)
 {
  worldX = x;
  worldY = y;
  worldZ = z;
  updateScreenPos();
 }

 public final void setScreenPos(int x, int y)
 {
  screenPos[0] = x;
  screenPos[1] = y;
 }

 public void updateScreenPos()
 {
  // Outside state 11 the position changes only when introTimer is 2; otherwise the old value
  // stays.
  if (GameCanvas.gameState != 11)
  {
   if (GameCanvas.introTimer == 2)
   {
    // Fixed point: worldX 12800 gives 12800*179 >> 14 = 139 before the camera offset and 282 are
    // added.
    screenPos[0] = worldX * 179 >> 7 >> 7;
    // Shifts before scaling and floors negatives: worldY+worldZ of 1280 gives -10, then -14, then
    // 306.
    screenPos[1] = (-(worldY + worldZ) >> 7) * 179 >> 7;
    screenPos[0] += GameCanvas.cameraX + 282;
    screenPos[1] += 320;
   }
  } else
  {
    GameCanvas.projectPoint(screenPos, worldX, worldY, worldZ);
    GameCanvas.offsetPoint(screenPos);
  }
 }

 public final void draw(Graphics g)
 {
  drawAt(g, screenPos[0], screenPos[1]);
 }

 public void drawAt(Graphics g, int x, int y)
 {
  // A negative sequence also skips advance, so a stopped actor never steps.
  if (sequence < 0)
   return;

  Sprite sprite = animations[animIndex];
  sprite.setFrame(frame);
  // Drawn before advancing, so each frame is shown for its full delay.
  sprite.draw(sequence, frameIndex, x, y, flags);
  advance(sprite);
 }

 final void advance(Sprite sprite)
 {
  // Called after drawing to step the animation
  if (GameCanvas.dirty || this.frozen)
   return;

  int delay = sprite.getDuration(sequence, frameIndex), frames;

  if (++tick >= delay)
  {
   ++frameIndex;
   tick = 0;
  }

  frames = sprite.getSequenceLength(sequence);
  if (frameIndex >= frames)
  {
   // Past the last frame: loop back, or hold the last frame
   tick = 0;
   if (loopTarget >= 0)
   {
    frameIndex = loopTarget;
    return;
   }
   // Values below -1 also hold the last frame but keep the sequence, so it is still drawn.
   --frameIndex;
   finished = true;
   if (loopTarget == -1)
    sequence = -1;
  }
 }

}
