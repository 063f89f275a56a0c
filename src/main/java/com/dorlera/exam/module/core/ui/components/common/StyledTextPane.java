package com.dorlera.exam.module.core.ui.components.common;

import com.dorlera.exam.module.core.content.RuntimeConfiguration;
import com.dorlera.exam.module.core.content.dispatch.DepthFirstXMLNodeDispatcher;
import com.dorlera.exam.module.core.content.dispatch.ZoomFontsAndImagesVisitor;
import com.dorlera.exam.module.core.util.ComponentReferenceView;
import com.dorlera.exam.module.core.util.StyledTextUtils;
import com.dorlera.util.Validator;
import com.dorlera.util.XMLUtil;

import java.awt.ComponentOrientation;
import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import org.w3c.dom.Node;

/**
 * Text pane showing styled text at the zoom and in the text direction of the runtime
 * configuration.
 * <p>
 * The content is first rewritten by {@link ZoomFontsAndImagesVisitor} (font sizes and inline
 * images scaled, leading/trailing alignment resolved, color names turned into hex values) and then
 * shown through {@link StyledTextUtils#appendDocument}, with the configuration's item text font as
 * the default style. Embedded components are laid out by {@link ComponentReferenceView}, images
 * by {@link ImageView}.
 */
public class StyledTextPane extends JTextPane {

    /**
     * Name of the root element the content is wrapped in while it is rewritten.
     */
    private static final String ROOT_ELEMENT = "qti_text";

    /**
     * The runtime configuration the content is shown with.
     */
    private RuntimeConfiguration runtimeConfiguration;

    /**
     * The styled text shown, as it was set; null until content is set.
     */
    private String content;

    /**
     * Constructor.
     *
     * @param runtimeConfiguration the runtime configuration to show the text with
     */
    public StyledTextPane(final RuntimeConfiguration runtimeConfiguration) {
        super();
        Validator.notNull("runtimeConfiguration", runtimeConfiguration);
        this.runtimeConfiguration = runtimeConfiguration;
        // This is applied here so that a pane with no content already has the configured font,
        // colour and orientation.
        applyFontAndOrientation();
    }

    /**
     * Creates the editor kit whose view factory lays out component references and images.
     *
     * @return the editor kit
     */
    @Override
    protected EditorKit createDefaultEditorKit() {
        // JTextPane asks for its kit while it is being constructed, before runtimeConfiguration is
        // assigned. The kit and its factory are static classes and read no state of the pane.
        return new StyledTextEditorKit();
    }

    /**
     * Sets the runtime configuration and shows the current content again under it.
     *
     * @param runtimeConfiguration the runtime configuration
     */
    public void setRuntimeConfiguration(final RuntimeConfiguration runtimeConfiguration) {
        Validator.notNull("runtimeConfiguration", runtimeConfiguration);
        this.runtimeConfiguration = runtimeConfiguration;
        applyFontAndOrientation();
        // Before any content is set, only the font, colour and orientation change. Otherwise the
        // stored text is rewritten again, so the new zoom and direction take effect.
        if (content != null) {
            showContent();
        }
    }

    /**
     * Shows the styled text, replacing what the pane showed before. Text without markup is shown
     * as it is.
     *
     * @param styledText the styled text, for example {@code <p><b>Paris</b></p>} or {@code Paris}
     * @throws IllegalArgumentException if the styled text cannot be read
     */
    public void setContent(final String styledText) {
        Validator.notNull("styledText", styledText);
        // The text is stored before it is shown, so a later setRuntimeConfiguration can show it
        // again under the new configuration.
        this.content = styledText;
        showContent();
    }

    /**
     * Sets the item text font and the foreground colour on the pane and orients it by the text
     * direction.
     */
    private void applyFontAndOrientation() {
        setFont(runtimeConfiguration.getFont(RuntimeConfiguration.FontCategory.ITEM_TEXT));
        // The text pane's UI carries the pane's foreground into the document's default style.
        setForeground(runtimeConfiguration.getColor(RuntimeConfiguration.ColorCategory.CONTROL_FOREGROUND));
        setComponentOrientation(runtimeConfiguration.isLTRText()
                ? ComponentOrientation.LEFT_TO_RIGHT : ComponentOrientation.RIGHT_TO_LEFT);
    }

    /**
     * Shows the content in a new document under the current runtime configuration.
     */
    private void showContent() {
        // A new document each time, so that no paragraph or character attributes of earlier
        // content are left over (the table renderer reuses one pane for every cell).
        final StyledDocument document = (StyledDocument) getEditorKit().createDefaultDocument();
        final Style defaultStyle = document.getStyle(StyleContext.DEFAULT_STYLE);
        final Font font = runtimeConfiguration.getFont(RuntimeConfiguration.FontCategory.ITEM_TEXT);
        // The default style takes only the family, size, bold and italic of the configured font;
        // the colour comes from the pane's foreground. A 12-point item font gives a default size
        // of 12.
        StyleConstants.setFontFamily(defaultStyle, font.getFamily());
        StyleConstants.setFontSize(defaultStyle, font.getSize());
        StyleConstants.setBold(defaultStyle, font.isBold());
        StyleConstants.setItalic(defaultStyle, font.isItalic());
        try {
            StyledTextUtils.appendDocument(document, zoom(content), defaultStyle);
        } catch (final RuntimeException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new IllegalArgumentException("could not show styled text", ex);
        }
        // setDocument gives the document the run direction of the pane's orientation.
        setStyledDocument(document);
    }

    /**
     * Rewrites the styled text for the zoom and text direction of the runtime configuration.
     *
     * @param styledText the styled text
     * @return the rewritten styled text; text without markup comes back as it is
     * @throws Exception if the text cannot be parsed or written
     */
    private String zoom(final String styledText) throws Exception {
        // The content is a list of paragraphs (or plain text), so it is wrapped in one root
        // element the way appendDocument wraps it.
        final Node root = XMLUtil.stringToDocument("<" + ROOT_ELEMENT + ">" + styledText + "</" + ROOT_ELEMENT + ">", false)
                .getDocumentElement();
        // The visitor changes the DOM in place, so the markup read back below is the rewritten
        // one. For example, "Paris" is parsed as "<qti_text>Paris</qti_text>" and comes back as
        // "Paris".
        new DepthFirstXMLNodeDispatcher().dispatch(root, new ZoomFontsAndImagesVisitor(runtimeConfiguration));

        // write the root's children back, without the root itself
        return XMLUtil.getInnerMarkup(root);
    }

    /**
     * Editor kit whose view factory makes a {@link ComponentReferenceView} for component elements
     * and an {@link ImageView} for icon elements.
     */
    private static final class StyledTextEditorKit extends StyledEditorKit {

        /**
         * The view factory.
         */
        private final ViewFactory viewFactory = new StyledTextViewFactory(super.getViewFactory());

        /**
         * Every call returns the same factory. The styled factory it wraps was taken from
         * StyledEditorKit when the kit was created.
         */
        @Override
        public ViewFactory getViewFactory() {
            return viewFactory;
        }
    }

    /**
     * View factory for component references and images; other elements get the views of the
     * styled editor kit.
     */
    private static final class StyledTextViewFactory implements ViewFactory {

        /**
         * The factory for all other elements.
         */
        private final ViewFactory styledViewFactory;

        /**
         * Constructor.
         *
         * @param styledViewFactory the factory for all other elements
         */
        private StyledTextViewFactory(final ViewFactory styledViewFactory) {
            this.styledViewFactory = styledViewFactory;
        }

        @Override
        public View create(final Element element) {
            // Elements are told apart by name. StyleConstants.setComponent and setIcon give a run
            // the component or icon element name.
            if (StyleConstants.ComponentElementName.equals(element.getName())) {
                return new ComponentReferenceView(element);
            }
            if (StyleConstants.IconElementName.equals(element.getName())) {
                return new ImageView(element);
            }
            // Paragraphs, sections and plain text runs get the views of StyledEditorKit.
            return styledViewFactory.create(element);
        }
    }
}
