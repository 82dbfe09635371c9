// Stand-in for com.nokia.mid.ui.FullCanvas, the phone maker's full-screen canvas, which no package
// registry serves. It is a plain MIDP Canvas put into full-screen mode; nothing else is used.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
