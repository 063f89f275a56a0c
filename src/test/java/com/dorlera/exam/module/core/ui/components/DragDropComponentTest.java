/*
 * Builds DragDropComponent instances from a canvas XML template and a runtime configuration, shows
 * them in frames, and drives them with mouse events sent through the window. The tests cover
 * layout, token placement, reports to the listener, state round trips, headless validation,
 * rescaling, input gating and release. Each test runs on the event dispatch thread through
 * EventThreadRule. Every frame made by show is kept and disposed after the test. One Listener is
 * shared by every component a test builds, so tests clear it before looking for what a single
 * action adds.
 */
package com.dorlera.exam.module.core.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.ValidationFault;
import com.dorlera.exam.module.core.content.RuntimeConfigurationDocument;
import com.dorlera.exam.module.core.content.SimpleXMLParser;
import com.dorlera.exam.module.core.ui.components.dragdrop.DragDropCanvas;
import com.dorlera.exam.module.core.ui.components.dragdrop.Label;
import com.dorlera.exam.module.core.ui.components.dragdrop.Target;
import com.dorlera.exam.module.core.ui.components.dragdrop.Token;
import com.dorlera.exam.module.core.ui.components.dragdrop.TokenSource;
import com.dorlera.exam.module.core.ui.components.dragdrop.response.DragDropResponse;
import com.dorlera.exam.module.services.LoggingService;
import com.dorlera.exam.module.ui.ResponseComponentListener;
import com.dorlera.exam.module.ui.ResponseDescriptor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives DragDropComponent the way the exam driver does: setters, init, the component in a frame,
 * mouse events through the canvas's drag layer.
 */
public class DragDropComponentTest {

    /**
     * %s is filled by content with extra canvas attributes. The layout is a label across the top,
     * a shifting token source holding three tokens, and two targets. france refuses rome and has
     * its own border colour; italy has a background colour.
     */
    private static final String CONTENT = "<canvas%s><components>\n"
        + "<label x='10' y='10' width='420' height='30' z_order='0'><border><four_side_border/></border>"
        + "<styled_text><p>Drag each capital onto its country.</p></styled_text></label>\n"
        + "<token_source x='10' y='50' width='300' height='40' z_order='0' shifting_enabled='true'><components>\n"
        + token("paris", 0) + token("rome", 1) + token("madrid", 2)
        + "</components></token_source>\n"
        + "<target ident='france' x='10' y='110' width='120' height='40' sequence='0' z_order='0' styled_text='France'>"
        + "<border><four_side_border border_color='#333333'/></border>"
        + "<token_restrictions><token_restriction ident='rome'/></token_restrictions></target>\n"
        + "<target ident='italy' x='150' y='110' width='120' height='40' sequence='1' z_order='0'"
        + " background_color='#fff4cc' styled_text='Italy'/>\n"
        + "</components></canvas>";

    /**
     * Holds the image file for the test that needs a real resource; JUnit deletes it after each
     * test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final EventThreadRule onEventThread = new EventThreadRule();

    private final Listener listener = new Listener();
    /**
     * Every frame made by show, disposed in disposeFrames.
     */
    private final List<JFrame> frames = new ArrayList<JFrame>();

    private static String token(final String ident, final int sequence) {
        // Tokens sit in a row 100 apart, each 90 wide: sequences 0, 1 and 2 at x 0, 100 and 200,
        // so the last one ends at 290.
        return "<token ident='" + ident + "' x='" + (100 * sequence) + "' y='0' width='90' height='30' sequence='"
            + sequence + "' z_order='1' background_color='#dfe8f5' styled_text='" + ident + "'/>\n";
    }

    private static String content(final String canvasAttributes) {
        return String.format(CONTENT, canvasAttributes);
    }

    private static String runtime(final String zoom) {
        // Only the zoom varies. The border colour #123456 lets a test see that the runtime
        // configuration reached the label's border.
        return "<runtime_configuration zoom='" + zoom + "'><color category='border' value='#123456'/></runtime_configuration>";
    }

    @After
    public void disposeFrames() {
        for (JFrame frame : frames) {
            frame.dispose();
        }
    }

    private DragDropComponent component(final File image) {
        DragDropComponent component = new DragDropComponent();
        component.setName("dragdrop");
        component.setLogger(new Logger());
        // Every resource ident resolves to the same file, or to null when no image is given.
        component.setResourceLocator(ident -> image);
        component.setRuntimeConfigurationParser(new SimpleXMLParser(new RuntimeConfigurationDocument()));
        return component;
    }

    private DragDropComponent init(final String content, final String zoom, final ComponentState state) {
        DragDropComponent component = component(null);
        // A null state starts with empty targets. A saved state restores its placements, as the
        // state test checks.
        component.init(content, runtime(zoom), listener, state);
        return component;
    }

    /** Puts the canvas in a frame, as the host does, and enables input. */
    private DragDropCanvas show(final DragDropComponent component) {
        JFrame frame = new JFrame();
        frames.add(frame);
        // The canvas must be inside a window: drag finds the window through getWindowAncestor and
        // sends its events there.
        frame.getContentPane().add(component.getComponent());
        frame.pack();
        // Input is turned on here. The gating test shows that drags made while input is off change
        // nothing.
        component.setInputEnabled(true);
        return (DragDropCanvas) component.getComponent();
    }

    /**
     * Press on the middle of one component, drag to the middle of another and release there, sent to
     * the frame, whose dispatcher hands them to the component under the pointer: the drag layer.
     */
    private static void drag(final Component from, final Component to) {
        Window window = SwingUtilities.getWindowAncestor(from);
        // Both points are converted to window coordinates because the events go to the window,
        // which routes them to the component under the pointer.
        Point start = SwingUtilities.convertPoint(from, from.getWidth() / 2, from.getHeight() / 2, window);
        Point end = SwingUtilities.convertPoint(to, to.getWidth() / 2, to.getHeight() / 2, window);
        mouse(window, MouseEvent.MOUSE_PRESSED, start, InputEvent.BUTTON1_DOWN_MASK);
        mouse(window, MouseEvent.MOUSE_DRAGGED, end, InputEvent.BUTTON1_DOWN_MASK);
        // The release carries no button mask because button 1 is no longer held.
        mouse(window, MouseEvent.MOUSE_RELEASED, end, 0);
    }

    private static void mouse(final Window window, final int id, final Point p, final int modifiers) {
        // Click count 1, not a popup trigger, button 1.
        window.dispatchEvent(new MouseEvent(window, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1, false,
            MouseEvent.BUTTON1));
    }

    private static Target target(final DragDropComponent component, final String ident) {
        for (Target target : ((DragDropCanvas) component.getComponent()).getTargets()) {
            if (target.getIdent().equals(ident)) {
                return target;
            }
        }
        // Throwing instead of returning null makes a mistyped ident fail at the lookup itself.
        throw new AssertionError(ident);
    }

    private static Token token(final DragDropComponent component, final String ident) {
        for (Token token : ((DragDropCanvas) component.getComponent()).getTokens()) {
            if (token.getIdent().equals(ident)) {
                return token;
            }
        }
        throw new AssertionError(ident);
    }

    private static TokenSource source(final DragDropComponent component) {
        // Each template here has exactly one token source.
        return ((DragDropCanvas) component.getComponent()).getTokenSources().get(0);
    }

    /** The state string with its pairs in ident order, since the communicator keeps them in a hash map. */
    private static String sorted(final ComponentState state) {
        // TreeMap orders the pairs by ident. For example, italy=|france=paris and
        // france=paris|italy= both come out as france=paris|italy=.
        Map<String, String> pairs = new TreeMap<String, String>();
        for (String pair : ((String) state.getState()).split("\\|")) {
            // A limit of 2 splits only at the first =, giving the ident as the key. The whole pair
            // is stored as the value.
            pairs.put(pair.split("=", 2)[0], pair);
        }
        return String.join("|", pairs.values());
    }

    @Test
    public void initBuildsTheCanvasFromContentAndRuntimeConfiguration() throws Exception {
        DragDropComponent component = init(content(""), "1.5", null);
        DragDropCanvas canvas = show(component);

        // The canvas sizes itself to its children's extents: label right edge 430, targets' bottom 150.
        assertEquals(new Dimension(645, 225), canvas.getPreferredSize());
        // The label is the first child of the canvas pane and is exactly a Label, not a subclass.
        Label label = (Label) canvas.getComponentPane().getComponent(0);
        assertEquals(Label.class, label.getClass());
        // Scaled by 1.5: 10,10 and 420×30 become 15,15 and 630×45, just as the preferred size
        // 645×225 is 430×150 scaled.
        assertEquals(new Rectangle(15, 15, 630, 45), label.getBounds());
        // The label's styled text is shown by a text component, the first child of the label's own
        // pane. trim allows for whitespace around the paragraph.
        JTextComponent text = (JTextComponent) label.getComponentPane().getComponent(0);
        assertEquals("Drag each capital onto its country.", text.getDocument().getText(0, text.getDocument().getLength()).trim());
        // The label's four-side border takes the runtime border colour, because its content gives
        // none.
        assertEquals(new Color(0x123456), ((MatteBorder) label.getBorder()).getMatteColor());

        TokenSource source = source(component);
        // The source at 10,50 sized 300×40, scaled by 1.5.
        assertEquals(new Rectangle(15, 75, 450, 60), source.getBounds());
        Token madrid = token(component, "madrid");
        // Tokens live in the source's own pane, so their bounds are relative to that pane.
        assertSame(source.getComponentPane(), madrid.getParent());
        // madrid's x of 200 and size of 90×30 become 300 and 135×45; y stays 0.
        assertEquals(new Rectangle(300, 0, 135, 45), madrid.getBounds());
        assertEquals(new Color(0xdfe8f5), madrid.getBackground());
        assertEquals(3, canvas.getTokens().size());

        Target france = target(component, "france");
        Target italy = target(component, "italy");
        assertSame(canvas.getComponentPane(), france.getParent());
        // Targets are direct children of the canvas pane. 10,110 sized 120×40 becomes 15,165 sized
        // 180×60.
        assertEquals(new Rectangle(15, 165, 180, 60), france.getBounds());
        // france's own border_color takes precedence over the runtime border colour.
        assertEquals(new Color(0x333333), ((MatteBorder) france.getBorder()).getMatteColor());
        // Without a background_color a target is not opaque; italy's colour makes it opaque.
        assertFalse(france.isOpaque());
        assertTrue(italy.isOpaque());
        assertEquals(new Color(0xfff4cc), italy.getBackground());
    }

    @Test
    public void mouseDragPlacesTokensAndReportsResponseAndState() {
        DragDropComponent component = init(content(""), "1", null);
        show(component);
        TokenSource source = source(component);
        Target france = target(component, "france");
        Token paris = token(component, "paris");
        Token rome = token(component, "rome");
        Token madrid = token(component, "madrid");

        // Dropping on france moves paris into the target itself, not merely over it.
        drag(paris, france);
        assertSame(france, paris.getTokenHolder());
        assertSame(france, paris.getParent());
        // Exactly two events: the response first, then the state. The press and drag steps report
        // nothing.
        assertEquals(Arrays.asList("france=paris", "state france=paris|italy="), listener.events);
        // Shifting closes the gap that paris left.
        assertEquals(new Point(0, 0), rome.getLocation());
        // madrid moves from 200 to 100, just as rome moved from 100 to 0.
        assertEquals(new Point(100, 0), madrid.getLocation());

        // rome is restricted on france: refused, back home, nothing reported.
        listener.events.clear();
        // The refused token goes back to x 0, the place the shift gave it, not its original 100.
        drag(rome, france);
        assertSame(source, rome.getTokenHolder());
        assertSame(source.getComponentPane(), rome.getParent());
        assertEquals(new Point(0, 0), rome.getLocation());
        // The refusal leaves the earlier placement on france as it was.
        assertEquals("paris", france.getValue());
        assertTrue(listener.events.isEmpty());

        // A second token on an occupied target sends the first home, back in sequence order.
        drag(madrid, france);
        // madrid replaces paris. paris is put back at 0, ahead of rome now at 100, rather than at
        // the end of the row.
        assertEquals("madrid", france.getValue());
        assertSame(source, paris.getTokenHolder());
        assertEquals(new Point(0, 0), paris.getLocation());
        assertEquals(new Point(100, 0), rome.getLocation());

        // Reusable tokens: the source keeps paris while copies go onto both targets.
        DragDropComponent reusable = init(content(" single_use_tokens='false'"), "1", null);
        show(reusable);
        Token reusableParis = token(reusable, "paris");
        drag(reusableParis, target(reusable, "france"));
        drag(reusableParis, target(reusable, "italy"));
        assertEquals("paris", target(reusable, "france").getValue());
        assertEquals("paris", target(reusable, "italy").getValue());
        // The dragged token never leaves the source, so each drop places a copy, and the same
        // token can be dragged again.
        assertSame(source(reusable), reusableParis.getTokenHolder());
        assertSame(source(reusable).getComponentPane(), reusableParis.getParent());
        // Nothing left the source, so rome keeps its original x of 100.
        assertEquals(new Point(100, 0), token(reusable, "rome").getLocation());

        // Two neighbouring gaps both move to the end in one shift.
        DragDropComponent twoGaps = init(content(""), "1", null);
        // pickupToken and shiftTokens are called directly, with no frame, to test one shift alone.
        // paris and rome leave gaps at 0 and 100.
        source(twoGaps).pickupToken(token(twoGaps, "paris"));
        source(twoGaps).pickupToken(token(twoGaps, "rome"));
        source(twoGaps).shiftTokens();
        // madrid at 200 moves past both gaps to 0 in a single shift.
        assertEquals(new Point(0, 0), token(twoGaps, "madrid").getLocation());
    }

    @Test
    public void stateRestoresResponsesAndSetResponseClearsThem() {
        DragDropComponent first = init(content(""), "1", null);
        // setResponse places paris on france without a drag and without a shown frame.
        first.setResponse("france", "paris");
        ComponentState state = first.getState();
        // Every target appears in the state, with an empty value for one that holds no token.
        assertEquals("france=paris|italy=", sorted(state));

        // A state taken from one component is restored into a fresh one built from the same
        // content.
        DragDropComponent restored = init(content(""), "1", state);
        Target france = target(restored, "france");
        Token paris = token(restored, "paris");
        assertSame(france, paris.getTokenHolder());
        assertSame(france, paris.getParent());
        // Restoring also shifts the source: rome moves from 100 to 0 because paris has gone.
        assertEquals(new Point(0, 0), token(restored, "rome").getLocation());
        // The round trip yields an equal state.
        assertEquals(state, restored.getState());
        // Restoring is not reported to the listener.
        assertTrue(listener.events.isEmpty());

        // An empty value clears the target and sends its token home to the front, pushing rome
        // back to 100.
        restored.setResponse("france", "");
        assertEquals("", france.getValue());
        assertSame(source(restored), paris.getTokenHolder());
        assertEquals(new Point(0, 0), paris.getLocation());
        assertEquals(new Point(100, 0), token(restored, "rome").getLocation());
        assertEquals("france=|italy=", sorted(restored.getState()));
        // An ident with no matching target throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> restored.setResponse("spain", "paris"));
    }

    @Test
    public void initHeadlessGivesResponsesOrFaultsWithLineNumbers() {
        DragDropComponent component = component(null);
        // Valid content gives no faults, and the response descriptors are built without a runtime
        // configuration, a listener or a frame.
        assertTrue(component.initHeadless(content("")).isEmpty());
        Map<String, List<String>> choices = new TreeMap<String, List<String>>();
        for (ResponseDescriptor response : component.getResponses()) {
            assertEquals("", response.getValue());
            // getAllChoices lists the tokens that may go on each target, in sequence order.
            choices.put(response.getIdent(), ((DragDropResponse) response).getAllChoices());
        }
        Map<String, List<String>> expected = new LinkedHashMap<String, List<String>>();
        expected.put("france", Arrays.asList("paris", "madrid"));
        expected.put("italy", Arrays.asList("paris", "rome", "madrid"));
        // france's choices leave out rome, its restricted token; italy offers all three.
        assertEquals(expected, choices);

        List<ValidationFault> faults = component.initHeadless("<canvas><components>\n"
            + "<target ident='france' x='ten' y='0' width='9' height='9' sequence='0' z_order='0'/>\n"
            + "<token ident='paris' x='0' y='0' width='9' height='9' sequence='0' z_order='0' colour='red'/>\n"
            + "</components></canvas>");
        List<String> messages = new ArrayList<String>();
        for (ValidationFault fault : faults) {
            messages.add(fault.getMessage());
        }
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("line: 2, ") && m.contains("ten")));
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("line: 3, ") && m.contains("colour")));
        // At least one message must also carry the element kind in brackets and two spaces before
        // the line number.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("[TARGET]  line: 2, ")));
    }

    @Test
    public void applyRuntimeConfigRescalesAndInputEnabledAndReleaseAreObeyed() {
        DragDropComponent component = init(content(""), "1", null);
        DragDropCanvas canvas = show(component);
        // paris is put on france so that a token inside a target is rescaled too.
        component.setResponse("france", "paris");
        Target france = target(component, "france");
        Target italy = target(component, "italy");
        Token rome = token(component, "rome");
        // Records the bounds of the label, the source and the two targets on the canvas pane, plus
        // rome and madrid in the source. paris sits in france and is not counted, which makes 4 +
        // 2 = 6.
        Map<Component, Rectangle> before = new LinkedHashMap<Component, Rectangle>();
        for (Component c : canvas.getComponentPane().getComponents()) {
            before.put(c, c.getBounds());
        }
        for (Component c : source(component).getComponentPane().getComponents()) {
            before.put(c, c.getBounds());
        }
        assertEquals(6, before.size());

        // Going from zoom 1 to zoom 2 must double every recorded x, y, width and height. The
        // child's name labels a failing assertion.
        component.applyRuntimeConfig(runtime("2"));
        for (Map.Entry<Component, Rectangle> entry : before.entrySet()) {
            Rectangle r = entry.getValue();
            assertEquals(entry.getKey().getName(), new Rectangle(2 * r.x, 2 * r.y, 2 * r.width, 2 * r.height),
                entry.getKey().getBounds());
        }
        // 430×150 at zoom 2.
        assertEquals(new Dimension(860, 300), canvas.getPreferredSize());
        // paris stays centred on france: (240 - 180) / 2, (80 - 60) / 2.
        assertEquals(new Rectangle(30, 10, 180, 60), token(component, "paris").getBounds());
        // The token is still parented by france, so the rescale did not send it back to the
        // source.
        assertSame(france, token(component, "paris").getParent());

        // Re-pack so the window layout matches the doubled sizes before drag computes its points
        // from them.
        frames.get(0).pack();
        component.setInputEnabled(false);
        // With input off the drag changes nothing. The same drag after turning input back on
        // places rome on italy.
        drag(rome, italy);
        assertEquals("", italy.getValue());
        component.setInputEnabled(true);
        drag(rome, italy);
        assertEquals("rome", italy.getValue());

        // After release the component gives up its canvas. setInputEnabled, applyRuntimeConfig and
        // initHeadless then each throw IllegalStateException.
        component.release();
        assertTrue(component.isReleased());
        assertNull(component.getComponent());
        assertThrows(IllegalStateException.class, () -> component.setInputEnabled(true));
        assertThrows(IllegalStateException.class, () -> component.applyRuntimeConfig(runtime("1")));
        assertThrows(IllegalStateException.class, () -> component.initHeadless(content("")));
    }

    @Test
    public void overflowingTokenSourceIsViewedCompletelyOnceScrolledAndImagesAreListed() throws Exception {
        // A real 20×20 PNG. The resource locator returns it for every ident, sky.png and wood.png
        // included.
        File image = folder.newFile("image.png");
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        DragDropComponent component = component(image);
        // Tokens reach x 290 in a 150-wide source; the 60-high source leaves room for the scroll bar.
        component.init("<canvas background_image_ident='sky.png'><components>\n"
            + "<token_source x='0' y='0' width='150' height='60' z_order='0' background_image_ident='wood.png'>"
            + "<components>" + token("paris", 0) + token("rome", 1) + token("madrid", 2) + "</components>"
            + "</token_source></components></canvas>", runtime("1"), listener, null);
        // Showing the component lays out the source's scroll pane, so its viewport has a real
        // width.
        show(component);

        // Both background image idents are listed, that of the canvas and that of the source. They
        // are compared as sets, so order and repeats do not matter.
        assertEquals(new HashSet<String>(Arrays.asList("sky.png", "wood.png")), new HashSet<String>(component.getFileResources()));
        // The token's parent is the source pane, whose parent is the viewport, whose parent is the
        // scroll pane.
        JViewport viewport = ((JScrollPane) token(component, "paris").getParent().getParent().getParent()).getViewport();
        // At position 0 the far end of the row lies beyond the viewport.
        assertFalse(component.isViewedCompletely());
        viewport.setViewPosition(new Point(70, 0));
        // At 70, a viewport no wider than the 150-wide source reaches at most 220, short of
        // madrid's end at 290.
        assertFalse(component.isViewedCompletely());
        // The view's right edge now sits exactly at 290, the end of madrid.
        viewport.setViewPosition(new Point(290 - viewport.getWidth(), 0));
        assertTrue(component.isViewedCompletely());
        component.applyRuntimeConfig(runtime("2"));
        // At zoom 2 the view's preferred width doubles to 580, twice 290.
        assertEquals(580, viewport.getView().getPreferredSize().width);

        // A background cleared with null can be set again.
        DragDropCanvas canvas = (DragDropCanvas) component.getComponent();
        // The child count is taken first, so the assertion shows that clearing and setting the
        // background leaves no extra child behind.
        int children = canvas.getComponentCount();
        canvas.setBackgroundImage(null);
        canvas.setBackgroundImage(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB));
        assertEquals(children, canvas.getComponentCount());
    }

    /** Records what the component reports. */
    private static final class Listener implements ResponseComponentListener {
        /**
         * Responses as ident=value and states as state plus the sorted pairs, in the order they
         * were reported.
         */
        private final List<String> events = new ArrayList<String>();

        public void responseChanged(final ResponseDescriptor response) {
            events.add(response.getIdent() + "=" + response.getValue());
        }

        public void stateChanged(final ComponentState state) {
            events.add("state " + sorted(state));
        }
    }

    /** Logs nothing. */
    private static final class Logger implements LoggingService {
        public void debug(final String message) { }

        public void info(final String message) { }

        public void warn(final String message) { }

        public void error(final String message) { }
    }
}
