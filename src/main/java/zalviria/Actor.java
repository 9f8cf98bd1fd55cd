/*
 * Plays one animation from a SpriteBank at a screen position. advance steps the frame timing and
 * looping, draw renders the current frame's parts, and loadAnimation has the bank cache the images
 * those parts use. The bank's animation, frame and reference tables must be loaded before any of
 * these run.
 */
package zalviria;

import javax.microedition.lcdui.Graphics;

public class Actor {
  public int animationId;
  public int frameIndex;
  public int frameTicks;
  public int x;
  public int y;
  /**
   * Set once a non-looping animation passes its last frame; advance then does nothing until reset
   * clears it.
   */
  public boolean finished;

  public Actor(int id, int vx, int vy) {
    this.animationId = id;
    this.x = vx;
    this.y = vy;
    this.frameTicks = 0;
    this.frameIndex = 0;
    this.finished = false;
  }

  public Actor() {
    this.x = 0;
    this.y = 0;
    this.finished = false;
  }

  public void draw(Graphics graphics, SpriteBank bank) {
    // Each part's image region is drawn at the actor position plus the part's offset; a failed
    // draw is logged and the loop goes on with the next part.
    int frameRef = bank.frameRefs[this.animationId][this.frameIndex];
    for (int part = 0; part < bank.partCounts[frameRef]; part++) {
      int refId = bank.partRefIds[frameRef][part];
      byte partFlag = bank.partFlags[frameRef][part];
      // part flag bits map to drawRegion mirror transforms
      int drawFlag = 0;
      // As drawRegion transforms, bit 1 alone gives 1 (mirror plus 180 rotation, a vertical flip),
      // bit 2 alone gives 2 (plain mirror), and both give 3 (180 rotation).
      if ((partFlag & 1) != 0) {
        drawFlag = 1;
      }

      if ((partFlag & 2) != 0) {
        drawFlag |= 2;
      }

      try {
        if (refId == 60) System.err.println("la:" + (this.x + bank.partX[frameRef][part]) + "/" + (this.y + bank.partY[frameRef][part]));
        graphics
            .drawRegion(bank.slotImages[bank.refSlots[refId]], bank.refX[refId], bank.refY[refId],
                        bank.refWidths[refId], bank.refHeights[refId], drawFlag,
                        this.x + bank.partX[frameRef][part],
                        this.y + bank.partY[frameRef][part], 0);
      } catch (Exception exception) {
         MoominGame.log("img w=" + (bank.slotImages[bank.refSlots[refId]] == null ? -1 : bank.slotImages[bank.refSlots[refId]].getWidth()) + "error draw: flag=" + drawFlag + "refid=" + refId + " " + bank.refX[refId] + " " + bank.refY[refId] + " " + bank.refWidths[refId] + " " + bank.refHeights[refId] + " fileId " + bank.slotImageIds[bank.refSlots[refId]] + " " + bank.refSlots[refId]);
      }
    }

  }

  public void reset(int animId, int vx, int vy) {
    this.animationId = animId;
    this.x = vx;
    this.y = vy;
    this.frameTicks = 0;
    this.frameIndex = 0;
    this.finished = false;
  }

  public void setPosition(int vx, int vy) {
    this.x = vx;
    this.y = vy;
  }

  public void loadAnimation(SpriteBank bank) {
    if(MoominGame.currentScreen == 7) System.err.println("anima ID" + animationId);
    bank.loadFrameImages(this.animationId);
  }

  public void advance(SpriteBank bank, boolean allowLoop) {
    if (this.finished) return;
    ++this.frameTicks;
    // Example: with a frame duration of 3, every third call moves to the next frame and zeroes the
    // tick count.
    if (this.frameTicks >= bank.frameDurations[bank.frameRefs[this.animationId][this.frameIndex]]) {
      this.frameTicks = 0;
      ++this.frameIndex;
      if (this.frameIndex >= bank.frameCounts[this.animationId]) {
        // When true, the last frame's move offset is added to the position once per pass through
        // the animation.
        if (allowLoop) {
          int frameRef = bank.frameRefs[this.animationId][this.frameIndex - 1];
          this.x += bank.moveX[frameRef];
          this.y += bank.moveY[frameRef];
        }

        // A zero loop flag holds the last frame and marks the actor finished; otherwise play
        // restarts at frame 0.
        if (bank.loopFlags[this.animationId] == 0) {
          --this.frameIndex;
          this.finished = true;
        } else {
          this.frameIndex = 0;
        }
      }

    }
  }

}
