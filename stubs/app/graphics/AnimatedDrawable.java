// Stand-in for an appcompat animated drawable (animate(boolean) sets its running flag).
package app.graphics;

import android.graphics.drawable.Drawable;

public abstract class AnimatedDrawable extends Drawable {
    public boolean animating;

    public void animate(boolean running) {
        this.animating = running;
    }
}
