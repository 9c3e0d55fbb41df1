/*
 * Shows a modal full-width text dialog and blocks inside showDialog until a key closes it, running
 * its own fixed-step loop that repaints through the canvas. The constructor lays out the frame
 * from the style, wraps the text to the content width and decides whether it must scroll; paint
 * then draws background, title, text, the mode 3 input box, scroll arrows and the overlay.
 * Scrolling moves a pixel offset by 24 in scrollUp and scrollDown, which also maintain the atTop
 * and atBottom flags used for the arrows. The static pendingAction and the canvas's dialog field
 * are shared with the rest of the program while the dialog runs.
 */
package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;
import game.playw.sprite.TextRenderer;

public final class ScrollDialog {
  private int mode;
  private int style;
  private char[] text = new char[0];
  private char[] title = new char[0];
  private TextRenderer font;
  private Game canvas;
  private int result;
  private StringBuffer inputBuilder = new StringBuffer();
  /**
   * Queued scroll request: 1 scrolls up, 2 scrolls down, -1 means none; cleared after every step.
   */
  public static int pendingAction = -1;
  /**
   * Wrapped line data from the font; its length is the number of text lines.
   */
  private short[][] wrappedLines;
  private int offsetX;
  private int offsetY;
  private int width;
  private int height;
  public int topY;
  public int bottomY;
  private int borderTotal;
  public int borderWidth;
  private int contentX;
  private int contentY;
  private int contentWidth;
  private int contentHeight;
  private int footerY;
  private boolean scrollable;
  private int scrollOffset;
  private int visibleLines;
  /**
   * Passed to the overlay drawing and tested as bit flags for mode 0 close keys; mode 3 overwrites
   * it each step from the input length.
   */
  private int stateCode;
  private boolean atTop = true;
  private boolean atBottom;
  private boolean running;
  
  
  
  /**
   * Layout example for style 1: offsetY 175, height 560 - 175 - 20 = 365, topY 185, bottomY 530,
   * contentY 185 + 5 + 10 = 200, contentWidth 340 and contentHeight 365 - 20 - 10 - 20 = 315.
   */
  private ScrollDialog(int mode, int style, char[] text, char[] title, TextRenderer font, Game canvas, int currentState) {
    this.mode = mode;
    this.style = style;
    this.text = text;
    this.title = title;
    this.stateCode = currentState;
    this.font = font;
    this.canvas = canvas;
    atBottom = false;
    atTop = true;
    switch (style) {
      case 0:
        offsetX = 0;
        offsetY = 0;
        break;
      
      case 1:
      case 2:
        offsetX = 0;
        offsetY = 175;
        break;
    }
    width = 360;
    height = 560 - offsetY - 20;
    topY = offsetY + 10;
    bottomY = offsetY + height - 10;
    borderWidth = 5;
    borderTotal = borderWidth << 1;
    contentX = 10;
    contentY = topY + borderWidth + 10;
    contentWidth = width - 20;
    contentHeight = height - 20 - (borderWidth << 1) - 20;
    wrappedLines = font.wrap(text, contentWidth);
    // Total pixel height of the wrapped text, not one line: every line plus the gaps between them.
    int lineHeight = wrappedLines.length * (font.lineHeight + font.lineGap) - font.lineGap;
    pendingAction = -1;
    if (lineHeight > contentHeight) {
      scrollable = true;
    }
    // Whole lines that fit in the content area at one line plus gap per row.
    visibleLines = contentHeight / (font.lineHeight + font.lineGap);
    switch (style) {
      case 2:
        // Style 2 centres the text and the 24 px below it (16 + 8) vertically in the content area.
        contentY += contentHeight - lineHeight - 16 - 8 >> 1;
        break;
    }
    // The mode 3 input box sits 8 px below the last text line.
    footerY = contentY + lineHeight + 8;
  }
  
  public static void resetPending() { pendingAction = -1;}
  
  public final void paint(Graphics g) {
	  font.setStyle(1);    
    g.setClip(0, 0, 360, 560);
    if (Game.isWrongOrientation(canvas.getWidth(), canvas.getHeight())) 
    {
      g.setColor(0);
      g.fillRect(0, 0, 560, 360);
      g.setColor(16777215);
      g.drawString("Please change the orientation of the screen to view this application", 0 + 0, 0, 0);
      return;
    }
    
    if (style == 0){ g.setColor(-16777216); g.fillRect(0,0, 360, 560);}
    else
      Game.drawBackground(g);
    
    if (title != null &&  title.equals("") == false) {
    font.drawText(g, title, 0, 0, 360, 175, 3);
    }
    
    g.setClip(contentX, contentY, contentWidth, contentHeight);
    switch (mode)
    {
      case 0:
      case 1:
      case 2:
        if (scrollable) {
          //paint the main text with scrolling
          font.drawLines(g, text, wrappedLines, contentX, contentY + font.lineHeight - scrollOffset % (font.lineHeight + font.lineGap), contentWidth, 1, scrollOffset / (font.lineHeight + font.lineGap), visibleLines + 1);
        } else {
          font.drawText(g, text, contentX, contentY + font.lineHeight / 2, contentWidth, contentHeight, 3);
        }
        break;
      
      case 3:
        font.drawText(g, text, contentX, contentY, contentWidth, contentHeight, 17);
        break;
    }
    
    g.setClip(0, 0, 360, 560);
    switch (mode) {
      case 3:
        g.drawRect(4, footerY, 351, 15);
        font.drawInBox(g, inputBuilder.toString(), 4, footerY, 351 + 1, 15 + 1, 3);
        break;
    }
    if (scrollable) {
      // Draw scroll arrows
      g.setColor(0xFFFF00);
      // Each arrow is a stack of borderWidth lines shrinking from 10 px to 2 px and centred on the
      // screen; the top one narrows upward and the bottom one downward.
      for (int j = 0; j < borderWidth; j++) {
        int lineWidth = borderTotal - j * 2;
        int lineX = 360 - lineWidth >> 1;
        // An arrow shows only when more text lies in that direction.
        if (!atTop ) {
          g.drawLine(lineX, topY + borderWidth - j - 1, lineX + lineWidth - 1, topY + borderWidth - j - 1);
        }
        if ( !atBottom) {
          g.drawLine(lineX, bottomY - borderWidth + j, lineX + lineWidth - 1, bottomY - borderWidth + j);
        }
      }
    }
    // mode 2 draws no overlay
    if (mode != 2 ) {
      Game.drawOverlay(g, stateCode);
    }
  }
  
  /**
   * Runs the dialog until a close key or Game.running ends it and returns result: 1 or 2 in modes
   * 1 and 5 for the two confirm keys, otherwise 0. The style is always 1; the second parameter is
   * not read.
   */
  public static int showDialog(int mode, int unused, char[] text,char[] title, TextRenderer font, Game canvas, int currentState) {
    ScrollDialog dlg = new ScrollDialog(mode, 1, text, title, font, canvas, currentState);
    canvas.dialog =  dlg;
   
    // Clears old keys and resets the frame clock so time spent before the dialog does not turn
    // into a burst of catch-up steps.
    Game.keyInput.clear();
    Game.lastFrameTime = System.currentTimeMillis();
    Game.frameAccum = 0;
    dlg.running = true;
    while ( dlg.running && Game.running) {
      Game.repaintPending = false;
      Game.frameAccum =(int) (Game.frameAccum + Game.nextFrameDelta());
      // Fixed-step loop: runs one update per Game.STEP of accumulated time and leaves the
      // remainder for the next pass.
      for ( ;  Game.frameAccum > Game.STEP &&  dlg.running; Game.frameAccum -= Game.STEP) {
    	  Game.repaintPending = true;
    	 
        // While the screen is in the wrong orientation, steps still run but queued scrolling is
        // dropped.
        if (Game.isWrongOrientation(canvas.getWidth(), canvas.getHeight())) { 
        	 pendingAction = -1;
          continue;
        }
        if ( dlg.scrollable) {
          if (pendingAction == 1)// Up
          { dlg.scrollUp();
          } else if (pendingAction == 2)// Down
          {dlg.scrollDown(); }
          pendingAction = -1;
        }
        // Mode 3 sets state 4 for empty input, 8 for one or two characters and 9 for three or
        // more.
        switch ( dlg.mode)  {
          case 3:
            if (dlg.inputBuilder.length() == 0)
            {
            	  dlg.stateCode = 4;
            }
            else if (dlg.inputBuilder.length() < 3)
            {
            	  dlg.stateCode = 8; 
            }
            else if (dlg.inputBuilder.length() >= 3)
            {
            	  dlg.stateCode =  9; 
            }
            break;
        }
        pendingAction = -1;
      }
      // Repaints only when at least one step ran; serviceRepaints waits until the paint has
      // finished before timing resumes.
      if (Game.repaintPending) {
    	canvas.repaint();
    	canvas.serviceRepaints();
        Game.lastFrameTime = System.currentTimeMillis();
      }
      
      try {
        Thread.sleep(5L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      
      
      if (Game.keyInput != null) {
        // Each key first clears pendingAction, so a scroll queued elsewhere is dropped once a key
        // arrives.
        while (Game.keyInput.hasKey) {
        	pendingAction = -1;
          char ch = Game.keyInput.nextKey();
         
          
          switch (Game.keyInput.state) {
            case 0:
              switch (ch) {
                case '\001':
                  switch ( dlg.mode) {
                    case 0:
                      // In mode 0 each close key works only when its bit is set in stateCode: bit
                      // 4 for key 1, bit 1 for key 0.
                      if ((dlg.stateCode & 4) == 4) {
                         dlg.running = false;
                      }
                      break;
                    // Modes 1 and 5 always close and record which key was used: 2 here, 1 for key
                    // 0.
                    case 1:
                    case 5:
                      dlg.result = 2;
                       dlg.running = false;
                      break;
                    case 3:
                       dlg.running = false;
                      break;
                  }
                  break;

                case '\000':
                  switch ( dlg.mode) {
                    case 0:
                      if ((dlg.stateCode & 1) == 1) {
                         dlg.running = false;
                      }
                      break;
                    case 1:
                    case 5:
                      dlg.result = 1;
                       dlg.running = false;
                      break;
                  }
                  break;
                  
                // Scroll keys act at once rather than through the step loop and do nothing when
                // all the text fits.
                case '\005':
                case '2':
                  if ( dlg.scrollable) {
                	  pendingAction = 1;
                    dlg.scrollUp();
                    pendingAction = -1;
                  }
                  break;
                case '\006':	 
                case '8':
                  if ( dlg.scrollable) {
                	  pendingAction = 2;
                    dlg.scrollDown();
                    pendingAction = -1;
                  }
                  break;
              }
              break;
              
            case 1:
              pendingAction = -1;
              break;
          }
        }
        // Marks the input state as consumed after all queued keys are handled.
        Game.keyInput.state = -100;
      }
    }
    
    Game.keyInput.clear();
    // Reads the result before releasing the canvas's reference to the dialog.
    int finalResult = canvas.dialog.result;
    canvas.dialog = null;
    System.gc();
    return finalResult;
  }
  
  /**
   * Clamps at the offset where the last visible page ends. Example: 20 lines, 13 visible and pitch
   * 24 give a limit of 7 * 24 = 168.
   */
  private void scrollDown() {
	  scrollOffset += 24;
      atBottom = false;
      atTop = false;
    if (scrollOffset >= (wrappedLines.length - visibleLines) * (font.lineHeight + font.lineGap)) {
      scrollOffset = (wrappedLines.length - visibleLines) * (font.lineHeight + font.lineGap);
      atBottom = true;
    }
  }
  
  /**
   * Both flags are cleared first, so atTop is set again only when the offset reaches 0.
   */
  private void scrollUp() {
      atBottom = false;
      atTop = false;
      scrollOffset -= 24;
    if (scrollOffset <= 0) {
      atTop = true;
      scrollOffset = 0;
    }
  }
}
