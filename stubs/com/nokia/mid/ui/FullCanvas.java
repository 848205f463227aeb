// Stand-in for the Nokia UI API's full-screen canvas, which no served package holds: a Canvas
// whose constructor turns full-screen mode on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
