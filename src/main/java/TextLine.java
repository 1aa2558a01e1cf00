import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextLine
  extends Applet
  implements Runnable
{
  private int             trackMouse;
  private Image           spareImage;
  private Graphics        spareGraphics;
  private boolean         hasLink = false;
  private boolean         failed = true;
  private int             textWidth;
  private long            lastTime;
  private int             spare;
  private String          spareText;
  private int             lineY;
  private final String    EMPTY_MARKER = "*Empty*";
  private String          dataFile;
  private int             textNum;
  private long            reloadDelay;
  private int             dataAccess;
  private Image           bgImage;
  private Image           fgImage;
  private String          bgImageName;
  private String          fgImageName;
  private MediaTracker    tracker;
  private boolean         hasBgImage;
  private boolean         hasFgImage;
  private int             lastMouseX;
  private int             direction;
  private long            lastMoveTime;
  private Date            now;

  // Double-buffered animation.
  // These graphics/images are used for animation.
  private Image           frontImage;     // Being displayed.
  private Image           backImage;      // Drawing performed in this one.
  private Graphics        frontGraphics;  // Use for drawing after update.
  private Graphics        backGraphics;   // Use for off-screen drawing.

  // Scrolling thread and the state of the scrolling text:
  private Thread          runner;
  private int             moveDelay;
  private int             width;
  private int             height;
  private boolean         paused;
  private Color           bgColor;
  private Color           fgColor;
  private int             moveStep;
  private int             baseMoveStep;
  private String          mouseOverText;
  private String          linkUrl;
  private Color           currentColor;
  private Color           linkColor;
  private String          currentText;

  private String          author;

  /*
  ** Stops the applet when the user leaves the web page
  */
  public void stop()
    {
    runner.stop();
    runner = null;
    }

  /*
  ** Event handler for the mouse entering the applet
  */
  public boolean mouseEnter(Event evt, int x, int y)
  {
    if ( trackMouse != 0 )
      {
      lastMouseX = x;
      direction = 0;
      moveStep  = baseMoveStep;
      now = new Date();
      lastMoveTime = now.getTime();
      }

    if ( hasLink )
       currentColor = linkColor;

    showStatus(mouseOverText);

    return(true);
    }

  /*
  ** Prints an error text in the Java System console 
  */
  private void logError(int code)
    {
    System.err.println("TextLine: Error #" + code);
    }

  /*
  ** Event handler for the mouse leaving the applet
  */
  public boolean mouseExit(Event evt, int x, int y)
    {
    currentColor = fgColor;

    showStatus("TextLine by Sample Works");

    return(true);
    }

  /*
  ** Paints the offscreen drawing buffer just as data into the applet buffer
  */ 
  public void paint(Graphics g)
    {
    if (frontImage != null)
      {
      synchronized (frontImage)
        {
        g.drawImage(frontImage, 0, 0, this);
        } // synchronized()
      } // if
    } // paint()

  /*
  ** Converts text to a <Color> object
  */
  private Color getColor(String colorString, int defColor)
    {
    Color temp = null;

    if(colorString == null)
        temp = new Color(defColor);
    else {
        try
        {
        temp = new Color(
           Integer.parseInt(
             colorString.substring(0,colorString.indexOf(",")).trim()),
           Integer.parseInt(
             colorString.substring(colorString.indexOf(",")+1,
                                   colorString.lastIndexOf(",")).trim()),
           Integer.parseInt(
             colorString.substring(colorString.lastIndexOf(",")+1).trim())
        );
        } // try
        catch (IllegalArgumentException notRGB)
        {
        temp = new Color(defColor);
        }
        catch (StringIndexOutOfBoundsException notRGB)
        {
        temp = new Color(defColor);
        } // catch
    } // else

    return(temp);
    } // getColor

  /*
  ** Delays a thread for a specified time
  */
  private void sleepFor(int milliSeconds)
    {
    try
      {
      Thread.currentThread().sleep(milliSeconds);
      } // try

    catch (InterruptedException e)
      {
      // If we've been interrupted, we quit this method
      return;
      } // catch
    } // sleepFor()

  /*
  ** sets a parameter from the HTML page to an integer variable
  */
  public int getIntParameter(String name, int defValue)
    {
    try
      {
      defValue = Integer.valueOf( getParameter(name) ).intValue();
      } // try
    catch (Exception e)
      {}

    return ( defValue );
    } // getIntParameter

  /*
  ** Update
  */
  public void update(Graphics g)
    {
    paint(g);
    };

  /*
  ** Finds the frame the applet is displayed in
  */
  private Frame findFrame()
    {
    Component comp = this;

    do
    {
    comp = comp.getParent();
    }
    while (comp != null && !( comp instanceof Frame ));

    return ((Frame)comp);
    } // findFrame

  /*
  ** starts the applet
  */
  public void start()
    {
    // If we haven't started the thread, create and start it
    if ( runner == null )
      {
      runner = new Thread(this);
      runner.start();
      } // if
    } // start()

  /**
   * This method loads the text data from the data file.
   * It returns <true> iff the data was loaded successfully.
   *
   * @return boolean true <==> data loaded successfully.
   */
  private boolean loadData()
    {
    Vector    fileData = null;
    char      fromChars[] = {};
    char      toChars[] = {};
    DataInputStream in = null;
    String    line = null;
    int       charIx = 0;
    int       i;

    currentText = null;		// Flush the data.

    try {
      URL urloc = new URL(getDocumentBase(), dataFile);

      if (urloc == null) {
        logError(4);
        return(false);
      }

      URLConnection connection = urloc.openConnection();

      if (dataAccess == 0)
        connection.setUseCaches(true);

      BufferedInputStream filestream =
                          new BufferedInputStream(connection.getInputStream());

      in = new DataInputStream(filestream);
      fileData = new Vector();

      if (fileData == null) {
        logError(5);
        return(false);
      }

      // Read data from file
      for (i = 0; (line = in.readLine()) != null; i++) {
        currentText = line.trim();
        if (currentText.length() == 0) currentText = EMPTY_MARKER;
        fileData.addElement(currentText);
      }

      in.close();

      // Append an empty text
      fileData.addElement(EMPTY_MARKER);
      i += 1;
      i /= 2;         // Number of entries.
      if (fileData.isEmpty()) {
        fileData.addElement("ERROR: Missing Data in File "+dataFile);
        logError(6);
      }
    } // try
    catch (Exception e) {
      logError(7);
      try { if (in != null) in.close(); } catch (Exception closeError) {}
      return(false);
    } // catch

    if (i == 0) {
       currentText = "ERROR: Missing Data in File "+dataFile;
       fileData.insertElementAt(currentText, 0);
       i = 1;
       logError(6);
    }

    if (i != 0)
      while (textNum > i)
        {
        textNum -= i;
        } // while loop to get it down to a reasonable value

    // Otherwise, if text #0 requested, make it text #1.
    if (textNum == 0) textNum = 1;

    try {
      currentText = fileData.elementAt((textNum-1)*2).toString();
      linkUrl = fileData.elementAt((textNum-1)*2+1).toString();
      if (linkUrl.equals(EMPTY_MARKER)) hasLink = false;
      else hasLink = true;
    } // try
    catch (Exception e) {
       currentText = "ERROR in Data";
       logError(8);
    }

    // Translate the text through the character substitution table
    if (currentText == null || currentText.length() == 0) return(false);
    StringBuffer temp = new StringBuffer(currentText);

    for (charIx = 0; charIx < currentText.length(); charIx++)
       {
       for (int fromIx = 0; fromIx < fromChars.length; fromIx++) {
          if (fromChars[fromIx] == currentText.charAt(charIx))
            temp.setCharAt(charIx, toChars[fromIx]);
          }
     }

     currentText = temp.toString();
     return (true);
    }

  /*
  ** Event handler for mouse clicks
  */
  public boolean mouseDown(Event evt, int x, int y)
    {
            // If we're clicked with the mouse...
    if (hasLink)
       {
       try {
           StringTokenizer st = new StringTokenizer(linkUrl, ",");
           URL link = new URL(getDocumentBase(), st.nextToken());
           if ( link != null )
           {
             if ( st.countTokens() > 0 )
               {
                getAppletContext().showDocument(link, st.nextToken().trim() );
                }
             else getAppletContext().showDocument(link);
           }
        } catch (Exception e) { logError(9); }

        } // If there was a link
    else
      {
      // Toggle pause state
      if (paused)
        runner.resume(); // Start it
      else
        runner.suspend(); // Stop it

      paused = !paused;

      } // No link--toggle pause.

    return(true);

    } // mouseDown()

  // Where the magic happens:
  public void run()
    {
    int xpos;
    Date last;

    // Various initialization calls
    initialize();

    if (failed) return;     // Don't continue if we can't print text.

    // Wait for images to load before continuing
    try
      {
      tracker.waitForAll();
      } // try
    catch( InterruptedException e )
      {
      logError(10);
      return;
      } // catch
    if (tracker.isErrorID(0)) hasBgImage = false;
    if (tracker.isErrorID(1)) hasFgImage = false;

    // Set the background color on the double buffered image
    frontGraphics.setColor(bgColor);
    // Fill the entire area with the background color's new value
    frontGraphics.fillRect(0, 0, width, height);

    if (hasBgImage)
      frontGraphics.drawImage(bgImage, 0, 0, this);

    if (hasFgImage)
      frontGraphics.drawImage(fgImage, 0, 0, this);

    repaint();

    // Load the text to scroll
    if (!loadData())
      {
      failed = true;
      return;
      } // if (loadError)

    // Note the length of the current string
    textWidth = getFontMetrics(backGraphics.getFont()).
                  stringWidth(currentText);

    if (failed) return;

    // Display thread with less priority
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

    // Currently has no link
    currentColor = fgColor;

    last = new Date();

    // Set our text to start on the right side of the screen

    xpos = width;
    direction = 1;

    // Main animation loop:
    while ( runner != null )
      {
      // Reload the data once the reload delay has passed
      now = new Date();
      if (reloadDelay != 0 && now.getTime() - last.getTime() > reloadDelay)
        {
        String saveCurrentText = currentText;
        System.err.println("Reload");
        if (!loadData()) currentText = saveCurrentText;
        textWidth = getFontMetrics(backGraphics.getFont()).
                      stringWidth(currentText);
        last = new Date();
        } // Time out

      // Return (and end the thread) if the thread was stopped.

      if (runner == null) return;

      // Set the background color
      backGraphics.setColor(bgColor);
      // Wipe out old text.  This is what we do each time we make a frame
      backGraphics.fillRect(0, 0, width, height);

      if (hasBgImage)
        backGraphics.drawImage(bgImage, 0, 0, this);

          // xpos is the position of the string we are drawing
      backGraphics.setColor(currentColor);
      backGraphics.drawString(currentText, xpos, lineY);

      if (hasFgImage)
        backGraphics.drawImage(fgImage, 0, 0, this);

      // Draw most recent changes and sleep for a little while
      synchronized (frontImage)
        {
        frontGraphics.drawImage(backImage, 0, 0, this);
        } // synchronized()

      repaint();
      sleepFor(moveDelay);

      // Decrement x position
      // Movestep can change as the user moves the mouse
      xpos -= moveStep*direction;

      // if we wandered off of the screen, we must reset our x position
      if (xpos < -textWidth) xpos = width;

      if (xpos > width) xpos = -textWidth;

      if (direction == 0)
        {
	now = new Date();
  	if (now.getTime() - lastMoveTime > 8000) direction = 1;
        } 

    }  // While true
  }    // Run

private int hashAuthor(String author)
  {
  int n, hash;
  hash = 0;
  for(n = 0; n < author.length(); n++)
     hash = hash * 10 + author.charAt(n) + hash / 9876;
  if (hash < 0) hash = -hash;
  return(hash);
  }

/*
** System initialization at start-up
*/
  public void initialize()
    {
    int     fontSize;
    int     fontType = 2;
    int     fontStyle;
    String  paramDatum;
    Frame   frame = null;
    String  fontNames[] = { "Dialog", "Helvetica", "TimesRoman", "Courier", "DialogInput", "ZapfDingbats" };

    failed  = true;

    frame = findFrame();

    // Get the modifier parameters passed by the web page
    author = getParameter("Author");
    if (author == null) author = "";
    hashAuthor(author);

    if (hashAuthor(author) != 1519944454)
      {
      logError(1);
      return;
      }
    System.out.print(author);
    System.out.print(" Version 2.1, Build 006");
    System.out.print("\n");

    dataFile = getParameter("DataFile");

    if (dataFile == null) dataFile = "TextLine.tlt";

    mouseOverText = getParameter("MouseOverText");

    // Check for null value
    if (mouseOverText == null) mouseOverText = "Click here";

    // Read in the animation controls
    trackMouse = getIntParameter("TrackMouseMove", 0);

    reloadDelay = 60000 * getIntParameter("ReloadDelay", 0);

    dataAccess = getIntParameter("DataAccess", 0);

    textNum = getIntParameter("TextNum", -1);
    if (textNum == -1) textNum = (int)(Math.random() * 3500);

    paramDatum = getParameter("FGColor");
    fgColor = getColor(paramDatum, 0);

    paramDatum = getParameter("BGColor");
    bgColor = getColor(paramDatum, 16777215);

    paramDatum = getParameter("LinkColor");
    linkColor = getColor(paramDatum, 16711680);

    fontSize = getIntParameter("FontSize", 12);

    // fontType may either be an integer constant or the font name.
    // Integer type overrides string type
    paramDatum = getParameter("FontType");
    try
      {
      fontType = 2;
      if (paramDatum != null)
        fontType = Integer.parseInt(paramDatum);
      if (fontType < 0 || fontType >=6) fontType = 2;
      }
    catch (NumberFormatException notNum)
      {
      if (paramDatum.equalsIgnoreCase(fontNames[0]))
          fontType = 0;
      else if (paramDatum.equalsIgnoreCase(fontNames[1]))
          fontType = 1;
      else if (paramDatum.equalsIgnoreCase(fontNames[2]))
          fontType = 2;
      else if (paramDatum.equalsIgnoreCase(fontNames[3]))
          fontType = 3;
      else if (paramDatum.equalsIgnoreCase(fontNames[4]))
          fontType = 4;
      else if (paramDatum.equalsIgnoreCase(fontNames[5]))
          fontType = 5;
      else
          fontType = 2;
      }
   
    paramDatum = getParameter("FontStyle");
    // Ditto above for fontStyle
    try
      {
      if (paramDatum != null)
        fontStyle = Integer.parseInt(paramDatum);
      else
        fontStyle = Font.PLAIN;

      if (fontStyle < 0 || fontStyle >= 4)
        fontStyle = Font.PLAIN;
      }
    catch (NumberFormatException notNum)
      {
      if (paramDatum.equalsIgnoreCase("Bold"))
        fontStyle = Font.BOLD;
      else if (paramDatum.equalsIgnoreCase("Italic"))
        fontStyle = Font.ITALIC;
      else if (paramDatum.equalsIgnoreCase("Bold&Italic"))
        fontStyle = Font.BOLD | Font.ITALIC;
      else
        fontStyle = Font.PLAIN;
      }
  
    moveDelay = getIntParameter("MoveDelay", 30);
    baseMoveStep=moveStep = getIntParameter("MoveStep", 5);

    bgImageName = getParameter("BGImage");
    fgImageName = getParameter("FGImage");
    if (bgImageName == null) bgImageName = "none";
    if (fgImageName == null) fgImageName = "none";

    lineY = getIntParameter("LineSpace", 0);

    width = size().width;

          // Try to change the background color based on the
          // Parameters in the web page
    setBackground(bgColor);

    // Get the font information

    Font appFont = new Font(fontNames[fontType], fontStyle, fontSize);
    FontMetrics appFontMetrics = getFontMetrics(appFont);
    height = appFontMetrics.getLeading() + appFontMetrics.getMaxDescent()
      + appFontMetrics.getMaxAscent();
    Dimension f = size();
    if ( height < f.height ) height = f.height;
    lineY += appFontMetrics.getLeading() + appFontMetrics.getMaxAscent();

    hasFgImage = false;
    hasBgImage = false;

    // Prepare and start the MediaTracker to load the images
    tracker = new MediaTracker(this);

    if (!bgImageName.equalsIgnoreCase("none"))
       {
       bgImage = getImage(getDocumentBase(), bgImageName);
       if ( bgImage != null )
         {
         tracker.addImage(bgImage, 0);
         hasBgImage = true;
         }
       }
    if (!fgImageName.equalsIgnoreCase("none"))
       {
       fgImage = getImage(getDocumentBase(), fgImageName);
       if ( fgImage != null )
         {
         tracker.addImage(fgImage, 1);
         hasFgImage = true;
         }
       }

    frontImage  = createImage(width, height);
    frontGraphics = frontImage.getGraphics();
    frontGraphics.setFont(appFont);
    backImage = createImage(width, height);
    backGraphics = backImage.getGraphics();
    backGraphics.setFont(appFont);

    resize(width, height);

    // Change the cursor to the hand
    if (frame != null) frame.setCursor(java.awt.Frame.HAND_CURSOR);

    failed = false;
    } // initialize()

  /*
  ** Event Handler for mouse movements
  */
  public boolean mouseMove(Event evt, int x, int y)
    {
    // Direction reflects the direction of our scrolling
    // Movestep is the number of pixels per frame we move
    int     dx = lastMouseX - x;

    if (trackMouse == 0) return(true);

    if (Math.abs(dx) > 3)
      {
      if (dx > 0)
        direction = 1;
      else
        direction = -1;

      moveStep = baseMoveStep + dx/20*direction;
      }
    return(true);
    }

  } // TextLine-class
