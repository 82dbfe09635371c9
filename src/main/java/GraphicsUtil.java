/*
 * Static drawing and string helpers that share class-wide state. saveClip and restoreClip hold one
 * saved clip rectangle. setBounds stores the rectangle that drawClipped intersects with each draw,
 * and clipToBounds does that intersection and sets the clip. replaceAll, split and nextRandom work
 * on their own, and nextRandom draws from one shared Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GraphicsUtil {
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int boundsX;
    static int boundsY;
    static int boundsW;
    static int boundsH;
    static Random random = new Random();

    /**
     * Only one clip is held, so a second save before a restore replaces the first.
     */
    static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    static final void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static final void setBounds(int x, int y, int w, int h) {
        boundsX = x;
        boundsY = y;
        boundsW = w;
        boundsH = h;
    }

    /**
     * Intersects the rectangle x,y,w,h with bx,by,bw,bh and sets the result as the clip. It
     * returns false, leaving the clip untouched, when nothing overlaps. For x -5, w 20 and bounds
     * 0..10, the left cut gives x 0 and width 15, and the right cut then gives width 10.
     */
    static final boolean clipToBounds(Graphics g, int x, int y, int w, int h, int bx, int by, int bw, int bh) {
        int nw = w;
        int nh = h;
        if (x < bx) {
            nw = w - (bx - x);
            x = bx;
        }
        if (y < by) {
            nh = h - (by - y);
            y = by;
        }
        if (x + nw > bx + bw) {
            nw = bx + bw - x;
        }
        if (y + nh > by + bh) {
            nh = by + bh - y;
        }
        if (nw <= 0) {
            return false;
        }
        if (nh <= 0) {
            return false;
        }
        g.setClip(x, y, nw, nh);
        return true;
    }

    /**
     * Draws the image so that its point ox,oy lands on x,y, showing only the w by h window inside
     * the setBounds rectangle. Anchor 20 is TOP|LEFT. The clip is left as set.
     */
    static final void drawClipped(Graphics g, Image image, int x, int y, int ox, int oy, int w, int h) {
        if (GraphicsUtil.clipToBounds(g, x, y, w, h, boundsX, boundsY, boundsW, boundsH)) {
            g.drawImage(image, x - ox, y - oy, 20);
        }
    }

    static final String replaceAll(String text, String target, String replacement) {
        int index;
        int from = 0;
        while ((index = text.indexOf(target, from)) >= 0) {
            // The search goes on after the inserted replacement, so it is never matched again. An
            // empty target steps one more character, so it puts the replacement between characters.
            int end = index + target.length();
            text = text.substring(0, index) + replacement + text.substring(end);
            from = index + replacement.length() + (end == index ? 1 : 0);
        }
        return text;
    }

    /**
     * Counts the separators first to size the array, then cuts between them. "a,b," with "," gives
     * "a", "b" and "". Text without the separator gives one element holding all of it.
     */
    static final String[] split(String text, String separator) {
        int start = 0;
        int count = 0;
        while ((start = text.indexOf(separator, start)) >= 0) {
            ++count;
            start += separator.length();
        }
        String[] parts = new String[count + 1];
        start = 0;
        for (int i = 0; i < count; ++i) {
            int end = text.indexOf(separator, start);
            parts[i] = text.substring(start, end);
            start = end + separator.length();
        }
        parts[count] = text.substring(start);
        return parts;
    }

    /**
     * The remainder lies strictly between -limit and limit, so its absolute value falls in 0 to
     * limit-1.
     */
    static final int nextRandom(int limit) {
        if (limit <= 1) {
            return 0;
        }
        return Math.abs(random.nextInt() % limit);
    }
}
