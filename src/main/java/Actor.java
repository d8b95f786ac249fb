import javax.microedition.lcdui.Graphics;

public class Actor
{
	public int slot;
	public int[] screenPos = new int[2];

	public int posX;
	public int posY;
	public int posZ;
	public int spriteSet; // selects the sprite from the list
	public int palette;
	public int frame;
	public int frameTick;
	private int loopTarget; // frame to restart from when the animation ends, -1 to stop
	public int animId;
	public int flip;
	public boolean animDone; // true once the current animation has ended
	public boolean paused;
	public Sprite[] sprites; // initialized to the shared sprite array

 /**
  * Starts with animId -1 and animDone true, so nothing is drawn until an animation is set.
  */
 public Actor(int slot, int spriteSet)
 {
  this.slot = slot;
  this.spriteSet=spriteSet;
  this.animId = -1;
  this.paused = false;
  this.sprites = Game.animations;
  this.animDone = true;
 }

 public final void setPose (int animId)
 {
  this.animId = animId;
  this.loopTarget = -1;
  animDone = false;
  frame=frameTick=0;
 }

 public final void setAnim(int animId, int loop)
 {
  setPose(animId);
  // Set after setPose because setPose resets loopTarget to -1.
  this.loopTarget = loop;
 }

 public final void setPosition(int x, int y, int z)
 {
  posX = x;
  posY = y;
  posZ = z;
  updateFrame();
 }

 public final void setScreenPos(int x, int y)
 {
  screenPos[0] = x;
  screenPos[1] = y;
 }

 public void updateFrame()
 {
  // Outside state 11 the position changes only when introTimer is 2; otherwise the old value
  // stays.
  if (Game.gameState != 11)
  {
   if (Game.introTimer == 2)
   {
    // Fixed point: posX 12800 gives 12800*179 >> 14 = 139 before the camera offset and 282 are
    // added.
    screenPos[0] = posX * 179 >> 7 >> 7;
    // Shifts before scaling and floors negatives: posY+posZ of 1280 gives -10, then -14, then
    // 306.
    screenPos[1] = (-(posY + posZ) >> 7) * 179 >> 7;
    screenPos[0] += Game.cameraX + 282;
    screenPos[1] += 320;
   }
  } else
  {
    Game.projectPoint(screenPos, posX, posY, posZ);
    Game.offsetPoint(screenPos);
  }
 }

 public final void draw(Graphics g)
 {
  render(g, screenPos[0], screenPos[1]);
 }

 public void render(Graphics g, int x, int y)
 {
  // A negative animId also skips updateAnimation, so a stopped actor never steps.
  if (animId < 0)
   return;

  Sprite sprite = sprites[spriteSet];
  sprite.setPalette(palette);
  // Drawn before advancing, so each frame is shown for its full delay.
  sprite.draw(animId, frame, x, y, flip);
  updateAnimation(sprite);
 }

 final void updateAnimation(Sprite sprite)
 {
  // Called after drawing to step the animation
  if (Game.dirty || this.paused)
   return;

  int delay = sprite.getDuration(animId, frame), frames;

  if (++frameTick >= delay)
  {
   ++frame;
   frameTick = 0;
  }

  frames = sprite.getSequenceLength(animId);
  if (frame >= frames)
  {
   // Past the last frame: loop back, or hold the last frame
   frameTick = 0;
   if (loopTarget >= 0)
   {
    frame = loopTarget;
    return;
   }
   // Values below -1 also hold the last frame but keep the animation, so it is still drawn.
   --frame;
   animDone = true;
   if (loopTarget == -1)
    animId = -1;
  }
 }

}
