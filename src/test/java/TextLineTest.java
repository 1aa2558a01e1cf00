/*
 * Tests TextLine's data-file loading, colour and integer parameter parsing, mouse handling, link
 * opening and pause/stop behaviour. Each test builds a fresh applet on a Host that records status
 * text and shown documents. Private fields are set and read, and private methods invoked, through
 * reflection helpers. Mouse events are dispatched straight to the applet. The tests then check its
 * fields or what Host recorded.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
** Tests of TextLine. The Author check stays in force, so they begin behind it:
** a fake host of the test's own hands in parameters and the document base, and
** the fields that initialize() sets past the check are set by reflection.
*/
public class TextLineTest
  {
  /**
   * Each test gets a new empty folder, and Host's document base points at it, so relative names
   * like lines.tlt and page.html resolve inside it.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private TextLine applet;
  private Host     host;

  /*
  ** The applet's host: parameters, document base, status and documents shown
  */
  private class Host implements AppletStub, AppletContext
    {
    /**
     * Lookups for names never put here return null, which is how the tests model a missing page
     * parameter.
     */
    Map<String, String> params = new HashMap<String, String>();
    URL                 base;
    List<String>        status = new ArrayList<String>();
    List<String>        shown = new ArrayList<String>();

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    /**
     * Returning this routes the applet's showStatus and showDocument calls into the lists above.
     */
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    /**
     * The one-argument form records the bare URL and the targeted form appends " in " and the
     * target, so assertions can tell which form was used.
     */
    public void showDocument(URL url) { shown.add(url.toString()); }
    public void showDocument(URL url, String target) { shown.add(url + " in " + target); }
    public void showStatus(String text) { status.add(text); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    }

  @Before
  public void setUp() throws Exception
    {
    host = new Host();
    // Must be set before setStub so the applet sees the folder from its first call.
    host.base = folder.getRoot().toURI().toURL();
    applet = new TextLine();
    applet.setStub(host);
    set("mouseOverText", "Click here");
    set("fgColor", Color.black);
    set("linkColor", Color.red);
    set("baseMoveStep", 5);
    }

  private void set(String name, Object value) throws Exception
    {
    // Throws NoSuchFieldException if TextLine has no field of that exact name, failing the test
    // rather than silently doing nothing.
    Field field = TextLine.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(applet, value);
    }

  private Object get(String name) throws Exception
    {
    Field field = TextLine.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(applet);
    }

  /*
  ** Writes the data file and loads entry textNum from it
  */
  private boolean load(String data, int textNum) throws Exception
    {
    // A null data keeps whatever file an earlier call wrote, so a test can reload a different
    // entry without rewriting it.
    if (data != null)
      Files.write(new File(folder.getRoot(), "lines.tlt").toPath(), data.getBytes("ISO-8859-1"));
    set("dataFile", "lines.tlt");
    set("textNum", textNum);
    Method loadData = TextLine.class.getDeclaredMethod("loadData");
    loadData.setAccessible(true);
    // loadData's boolean result is passed back, false meaning the file could not be read.
    return (Boolean) loadData.invoke(applet);
    }

  private Color color(String value, int defColor) throws Exception
    {
    // The second argument is the default as a packed RGB int, used when the value is null or does
    // not parse.
    Method getColor = TextLine.class.getDeclaredMethod("getColor", String.class, int.class);
    getColor.setAccessible(true);
    return (Color) getColor.invoke(applet, value, defColor);
    }

  private void mouse(int id, int x)
    {
    // Arguments are source, id, time, no modifiers, x, y fixed at 5, one click and no popup
    // trigger; dispatchEvent delivers it on this thread, so fields can be checked right after.
    applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, 5, 1, false));
    }

  @Test
  public void startRefusesAWrongOrMissingAuthor() throws Exception
    {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Autoflush makes each error line land in log before the count below is taken.
    System.setErr(new PrintStream(log, true));
    try
      {
      host.params.put("Author", "Somebody");
      applet.initialize();
      assertEquals(true, get("failed"));
      host.params.remove("Author");
      applet.initialize();
      }
    finally
      {
      System.setErr(err);
      }
    assertEquals(true, get("failed"));
    assertNull(get("frontImage"));
    // Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces; two
    // errors yield 3 - 1 = 2.
    assertEquals(2, log.toString().split("TextLine: Error #1", -1).length - 1);
    }

  @Test
  public void dataFileGivesTheEntryTextNumNames() throws Exception
    {
    // Entries are pairs of lines, text then link; the blank line makes entry 2 linkless, and the
    // padding on the first line checks that text is trimmed.
    String data = "  First line  \nhttp://localhost/first.html\nSecond line\n\nThird line\nthird.html, _top\n";
    assertTrue(load(data, 3));
    assertEquals("Third line", get("currentText"));
    assertEquals("third.html, _top", get("linkUrl"));
    assertEquals(true, get("hasLink"));

    assertTrue(load(null, 5));      // Five entries past three is entry 2
    assertEquals("Second line", get("currentText"));
    assertEquals(false, get("hasLink"));

    // Entry 0 is expected to give the first entry.
    assertTrue(load(null, 0));
    assertEquals("First line", get("currentText"));
    assertEquals("http://localhost/first.html", get("linkUrl"));
    }

  @Test
  public void dataFileMissingOrEmpty() throws Exception
    {
    assertFalse(load(null, 1));     // Not written yet

    // An empty file still loads, but currentText holds the error message in place of any entry.
    assertTrue(load("", 2));
    assertEquals("ERROR: Missing Data in File lines.tlt", get("currentText"));
    assertEquals(false, get("hasLink"));
    }

  @Test
  public void pageParametersFallBackToTheirDefaults() throws Exception
    {
    // Spaces around the parts are tolerated: " 10, 20 ,30 " parses to red 10, green 20, blue 30.
    assertEquals(new Color(10, 20, 30), color(" 10, 20 ,30 ", 0));
    assertEquals(new Color(16711680), color(null, 16711680));
    // A non-numeric part and, on the next line, too few parts both make the default int be used.
    assertEquals(new Color(255), color("ten, 20, 30", 255));
    assertEquals(new Color(255), color("10, 20", 255));

    host.params.put("MoveDelay", "45");
    host.params.put("MoveStep", "fast");
    assertEquals(45, applet.getIntParameter("MoveDelay", 30));
    // "fast" is not a number, so the default passed in is returned.
    assertEquals(5, applet.getIntParameter("MoveStep", 5));
    }

  @Test
  public void mouseOverShowsStatusAndLinkColour() throws Exception
    {
    load("Linked line\nhttp://localhost/page.html\n", 1);
    set("currentColor", Color.black);
    // Entering over a linked line switches to linkColor and shows mouseOverText.
    mouse(MouseEvent.MOUSE_ENTERED, 100);
    assertEquals(Color.red, get("currentColor"));
    assertEquals("Click here", host.status.get(host.status.size() - 1));

    mouse(MouseEvent.MOUSE_EXITED, 100);
    assertEquals(Color.black, get("currentColor"));
    // Leaving restores fgColor and resets the status to the default text.
    assertEquals("TextLine by Sample Works", host.status.get(host.status.size() - 1));
    }

  @Test
  public void mouseMovesSteerTheTextWhenTracked() throws Exception
    {
    mouse(MouseEvent.MOUSE_ENTERED, 100);
    mouse(MouseEvent.MOUSE_MOVED, 20);
    assertEquals(0, get("direction"));          // Not tracked: no steering

    set("trackMouse", 1);
    mouse(MouseEvent.MOUSE_ENTERED, 100);
    assertEquals(0, get("direction"));
    // From x 100 to 98 is a two-pixel move, inside the dead band asserted by the comment below.
    mouse(MouseEvent.MOUSE_MOVED, 98);
    assertEquals(0, get("direction"));          // Three pixels or less: no change
    mouse(MouseEvent.MOUSE_MOVED, 20);
    assertEquals(1, get("direction"));
    // The step values 9 and 8 depend on baseMoveStep 5 from setUp and on how far the mouse moved.
    assertEquals(9, get("moveStep"));
    mouse(MouseEvent.MOUSE_MOVED, 160);
    assertEquals(-1, get("direction"));
    assertEquals(8, get("moveStep"));
    }

  @Test
  public void clickOpensTheLinkInItsTarget() throws Exception
    {
    load("Framed\npage.html, _blank\nPlain\nhttp://localhost/other.html\n", 1);
    // Each press opens the current entry's link, so loading entry 2 in between gives two distinct
    // recorded documents.
    mouse(MouseEvent.MOUSE_PRESSED, 10);
    load(null, 2);
    mouse(MouseEvent.MOUSE_PRESSED, 10);
    assertEquals(2, host.shown.size());
    // A relative link is resolved against the document base and its ", _blank" suffix becomes the
    // target.
    assertEquals(new URL(host.base, "page.html") + " in _blank", host.shown.get(0));
    assertEquals("http://localhost/other.html", host.shown.get(1));
    }

  @Test
  public void clickWithoutLinkPausesAndStopEnds() throws Exception
    {
    final AtomicLong count = new AtomicLong();
    Thread runner = new Thread()
      {
      public void run()
        {
        // The loop ends only when interrupted in sleep, so the isAlive check below passes only if
        // stop() interrupts this thread.
        while (true)
          {
          count.incrementAndGet();
          try { Thread.sleep(1); } catch (InterruptedException e) { return; }
          }
        }
      };
    // Daemon status stops a runner left alive by a failing test from holding the JVM open.
    runner.setDaemon(true);
    runner.start();
    set("runner", runner);
    load("Line without a link\n\n", 1);

    mouse(MouseEvent.MOUSE_PRESSED, 10);
    // The pause is given time to take effect before the count is sampled; it must then stay flat
    // across the next 300 ms.
    Thread.sleep(100);
    long paused = count.get();
    Thread.sleep(300);
    assertEquals(paused, count.get());

    // A second press on a linkless line resumes the runner, shown by the count growing again.
    mouse(MouseEvent.MOUSE_PRESSED, 10);
    Thread.sleep(300);
    assertTrue(count.get() > paused);

    applet.stop();
    runner.join(2000);
    assertFalse(runner.isAlive());
    assertNull(get("runner"));
    }
  }
