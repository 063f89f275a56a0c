/*
 * Runs one exam component on its own. main checks the mode argument and reads the content and
 * runtime files. On the Swing event thread it then builds either a drag-and-drop or a
 * sortable-table component, gives it its logger, parsers and listener through setters, calls init
 * and shows it in a frame. Every logger message, listener event and controller callback is printed
 * to standard output. For the table, the shown markup component also gets a controller that keeps
 * the regions it last highlighted and swaps them for each new selection.
 */
package com.dorlera.example;

import com.dorlera.exam.module.ComponentState;
import com.dorlera.exam.module.core.content.RuntimeConfigurationDocument;
import com.dorlera.exam.module.core.content.SimpleXMLParser;
import com.dorlera.exam.module.core.ui.components.DragDropComponent;
import com.dorlera.exam.module.core.ui.components.SortableTableComponent;
import com.dorlera.exam.module.core.ui.components.sortabletable.SortableTableConfigurationDocument;
import com.dorlera.exam.module.services.LoggingService;
import com.dorlera.exam.module.ui.ResponseComponentListener;
import com.dorlera.exam.module.ui.ResponseDescriptor;
import com.dorlera.exam.module.ui.markup.MarkupComponent;
import com.dorlera.exam.module.ui.markup.MarkupController;
import com.dorlera.exam.module.ui.markup.MarkupRegion;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;

/**
 * Stands for the exam driver: wires one component with its setters, initialises it from the files
 * named on the command line, shows it in a frame and prints what the listener, the logger and the
 * markup controller receive.
 * <p>
 * Usage: {@code dragdrop <content.xml> <runtime.xml>} or {@code sortabletable <table.xml> <runtime.xml>}.
 */
public final class ExampleHost {

    /**
     * Classpath path of the schema handed to the table's configuration document.
     */
    private static final String TABLE_SCHEMA = "com/dorlera/exam/module/core/ui/components/sortabletable/SortableTable.xsd";

    /**
     * Each level prints with its own prefix, so component log lines can be told apart from
     * listener and controller lines.
     */
    private static final LoggingService LOGGER = new LoggingService() {
        public void debug(final String message) { System.out.println("logger debug: " + message); }
        public void info(final String message) { System.out.println("logger info: " + message); }
        public void warn(final String message) { System.out.println("logger warn: " + message); }
        public void error(final String message) { System.out.println("logger error: " + message); }
    };

    /**
     * Receives response and state changes from the component after init and prints them.
     */
    private static final ResponseComponentListener LISTENER = new ResponseComponentListener() {
        public void responseChanged(final ResponseDescriptor response) {
            System.out.println("listener responseChanged: " + response.getIdent() + " = " + response.getValue());
        }

        public void stateChanged(final ComponentState state) {
            System.out.println("listener stateChanged: " + state.getState());
        }
    };

    private ExampleHost() {
    }

    public static void main(final String[] args) throws Exception {
        // Exactly three arguments with a known mode are required; anything else exits with status
        // 2 before any file is read.
        if (args.length != 3 || !("dragdrop".equals(args[0]) || "sortabletable".equals(args[0]))) {
            System.err.println("usage: dragdrop <content.xml> <runtime.xml> | sortabletable <table.xml> <runtime.xml>");
            System.exit(2);
        }
        // Gives log4j a console appender, so code that logs through log4j also prints.
        BasicConfigurator.configure();
        // Made absolute so that getParentFile in the resource locator is not null when a bare name
        // such as "content.xml" is given.
        final File contentFile = new File(args[1]).getAbsoluteFile();
        final String content = Files.readString(contentFile.toPath());
        final String runtime = Files.readString(Path.of(args[2]));

        // Building and showing the component run on the event thread, and main waits until they
        // finish; an exception thrown there reaches main wrapped by invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            if ("dragdrop".equals(args[0])) {
                DragDropComponent component = new DragDropComponent();
                component.setName("dragdrop");
                component.setLogger(LOGGER);
                // Resolves an ident against the content file's directory; for example, ident
                // "img/a.png" with content at /x/c.xml gives /x/img/a.png, and null when that is
                // not a regular file.
                component.setResourceLocator(ident -> {
                    File file = new File(contentFile.getParentFile(), ident);
                    return file.isFile() ? file : null;
                });
                component.setRuntimeConfigurationParser(new SimpleXMLParser(new RuntimeConfigurationDocument()));
                component.init(content, runtime, LISTENER, null);
                show("dragdrop", component.getComponent());
                component.setInputEnabled(true);
            } else {
                SortableTableComponent component = new SortableTableComponent();
                component.setName("sortabletable");
                component.setLogger(LOGGER);
                component.setRuntimeConfigurationParser(new SimpleXMLParser(new RuntimeConfigurationDocument()));
                // Only the table takes a component configuration parser, built on a document tied
                // to TABLE_SCHEMA.
                component.setComponentConfigurationParser(new SimpleXMLParser(new SortableTableConfigurationDocument(TABLE_SCHEMA)));
                component.init(content, runtime, LISTENER, null);
                show("sortabletable", component.getComponent());
                // The cast relies on the table's view being a MarkupComponent; the controller is
                // bound to that same view so it can change its highlights.
                MarkupComponent markup = (MarkupComponent) component.getComponent();
                markup.configure(new HighlightingController(markup), new Color(0xB3D7FF), true, true);
            }
        });
    }

    /**
     * DISPOSE_ON_CLOSE closes just this frame instead of exiting the JVM.
     */
    private static void show(final String title, final JComponent component) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(component);
        frame.setSize(640, 480);
        frame.setVisible(true);
    }

    /**
     * Highlights each selection it is handed; a later selection in the same drag replaces the
     * earlier highlight.
     */
    private static final class HighlightingController implements MarkupController {
        private final MarkupComponent markup;
        /**
         * Regions highlighted by the last setSelection; it starts empty, so the first call removes
         * nothing.
         */
        private List<MarkupRegion> current = new ArrayList<MarkupRegion>();

        HighlightingController(final MarkupComponent markup) {
            this.markup = markup;
        }

        public void beginSelection() {
            System.out.println("controller beginSelection");
            // Forgets the old regions without removing their highlights, so highlights from an
            // earlier drag stay on screen.
            current = new ArrayList<MarkupRegion>();
        }

        public void setSelection(final List<MarkupRegion> regions) {
            StringBuilder text = new StringBuilder();
            for (MarkupRegion region : regions) {
                text.append(" [").append(region.getStart()).append(',').append(region.getEnd()).append(')');
            }
            System.out.println("controller setSelection:" + text);
            // Old highlights are removed before the new ones are added, so a region in both
            // selections ends up highlighted instead of being added and then taken away.
            for (MarkupRegion region : current) {
                markup.removeHighlight(Color.YELLOW, region);
            }
            for (MarkupRegion region : regions) {
                markup.addHighlight(Color.YELLOW, region);
            }
            // Kept as a copy, so later changes to the caller's list cannot change what the next
            // call removes.
            current = new ArrayList<MarkupRegion>(regions);
        }
    }
}
