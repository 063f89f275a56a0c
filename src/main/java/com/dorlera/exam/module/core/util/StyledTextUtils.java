package com.dorlera.exam.module.core.util;

import com.dorlera.dispatch.Visitor;
import com.dorlera.exam.module.core.content.dispatch.DepthFirstTreeNodeDispatcher;
import com.dorlera.exam.module.core.content.dispatch.DepthFirstXMLNodeDispatcher;
import com.dorlera.security.Base64Encoder;
import com.dorlera.security.Base64StringEncoder;
import com.dorlera.util.StringUtil;
import com.dorlera.util.Validator;
import com.dorlera.util.XMLUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.tree.TreeNode;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Provides methods for converting back and forth between the JQTI styled text
 * Java classes <br>
 */
@SuppressWarnings({ "unchecked", "WeakerAccess", "deprecation" })
public final class StyledTextUtils {
    /**
     * base 64 image prefix part 1
     */
    public static final String BASE64_IMG_PREFIX1 = "data:image/";
    /**
     * base 64 image prefix part 2
     */
    public static final String BASE64_IMG_PREFIX2 = ";base64,";
    /**
     * units of measure calculation for the Java render engine
     */
    public static final int JAVA_DPI = 72;
    /**
     * paragraph alignment values that this util understands and supports
     */
    public static final Map<Integer, String> PARAGRAPH_ALIGNMENT;
    /**
     * dynamic text style constant
     */
    public static final Object STYLE_CONSTANT_DYNAMIC;
    /**
     * style constant for named block
     */
    public static final Object STYLE_CONSTANT_NAMED_BLOCK;
    /**
     * tab alignment values that this util understands and supports
     */
    public static final Map<Integer, String> TAB_ALIGNMENT;
    /**
     * tab leader values that this util understands and supports
     */
    public static final Map<Integer, String> TAB_LEADER;
    /**
     * the XML transformer used by this util
     */
    private static final Transformer TRANSFORMER;

    static {
        // create a constant
        STYLE_CONSTANT_DYNAMIC = new CustomConstant("DynamicText");
        STYLE_CONSTANT_NAMED_BLOCK = new CustomConstant("NamedBlock");
        // initiaize the transformer
        try {
            TRANSFORMER = TransformerFactory.newInstance().newTransformer();
            TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "no");
        } catch (final RuntimeException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }

        // initialize the paragraph alignment
        PARAGRAPH_ALIGNMENT = new LinkedHashMap<Integer, String>();
        PARAGRAPH_ALIGNMENT.put(StyleConstants.ALIGN_LEFT, "left");
        PARAGRAPH_ALIGNMENT.put(StyleConstants.ALIGN_CENTER, "center");
        PARAGRAPH_ALIGNMENT.put(StyleConstants.ALIGN_RIGHT, "right");
        PARAGRAPH_ALIGNMENT.put(StyleConstants.ALIGN_JUSTIFIED, "justify");

        // initialize the tab alignment
        TAB_ALIGNMENT = new LinkedHashMap<Integer, String>();
        TAB_ALIGNMENT.put(TabStop.ALIGN_LEFT, "left");
        TAB_ALIGNMENT.put(TabStop.ALIGN_CENTER, "center");
        TAB_ALIGNMENT.put(TabStop.ALIGN_RIGHT, "right");
        TAB_ALIGNMENT.put(TabStop.ALIGN_DECIMAL, "decimal");
        TAB_ALIGNMENT.put(TabStop.ALIGN_BAR, "bar");

        // initialize the tab leader
        TAB_LEADER = new LinkedHashMap<Integer, String>();
        TAB_LEADER.put(TabStop.LEAD_NONE, "none");
        TAB_LEADER.put(TabStop.LEAD_DOTS, "dots");
        TAB_LEADER.put(TabStop.LEAD_EQUALS, "equals");
        TAB_LEADER.put(TabStop.LEAD_HYPHENS, "hyphens");
        TAB_LEADER.put(TabStop.LEAD_THICKLINE, "thickline");
        TAB_LEADER.put(TabStop.LEAD_UNDERLINE, "underline");
    }

    /**
     * unique ID.  Used to uniquify the images
     */
    private static int uniqueId = 0;

    /**
     * Constructor
     */
    private StyledTextUtils() {
    }

    /**
     * add a component reference
     *
     * @param styledDocument the document
     * @param location       the location to insert
     * @param ident          the ident
     * @param valign         the vertical alignment
     * @return the component reference for convenient processing/mutating
     */
    public static ComponentReference addComponentReference(final StyledDocument styledDocument, final int location,
                                                           final String ident, final String valign) {
        // ident is required; valign may be null and is stored as given.
        Validator.notNull("ident", ident);
        try {
            // add the style
            final Style style = styledDocument.addStyle("EmbeddedComponent:" + ident, null);

            // associate the component reference with the style
            final ComponentReference componentReference = new ComponentReference(ident);
            componentReference.setValign(valign);
            StyleConstants.setComponent(style, componentReference);

            // add the component to the text
            styledDocument.insertString(location, " ", style);
            return componentReference;
        } catch (final BadLocationException e) {
            throw new IllegalArgumentException("could not insert component into styled text", e);
        }
    }

    /**
     * add an image to a location in the document.
     * <p>
     * The image is flagged in its style name with a type and an alignment value.  The style name is also
     * uniquified, so that the same image with different types and alignments gets its own style.
     *
     * @param styledDocument the document to insert the image into
     * @param location       the location to insert this image in the document
     * @param image          the image icon to insert.
     * @param type           the image type specified as the eventual image/{type}
     * @param align          the vertical alignment for the image
     * @see ImageIcon
     */
    public static void addImage(final StyledDocument styledDocument, final int location, final ImageIcon image, final String type, final String align) {
        Validator.notNull("image", image);
        Validator.notNull("type", type);
        Validator.notNull("align", align);
        try {
            // add the style
            final Style style = styledDocument.addStyle(type + ':' + align + ':' + uniqueId++, null);

            // associate the image icon with the style
            StyleConstants.setIcon(style, image);

            // add the image icon to the text
            styledDocument.insertString(location, " ", style);
        } catch (final BadLocationException e) {
            throw new IllegalArgumentException("could not insert image into styled text", e);
        }
    }

    /**
     * Add a paragraph to a document  at the specified location
     * <p>
     * Inserts the paragraph at the location in the document
     *
     * @param styledDocument    the document
     * @param defaultStyle      the default style
     * @param currentGlobalFont the global font
     * @param location          the location to insert the paragraph
     * @param paragraphs        the paragraphs list
     * @param paragraph         the paragraph
     * @return the new location in the document
     * @throws BadLocationException if the location is bad
     */
    private static int addParagraphToDocument(final StyledDocument styledDocument, final Style defaultStyle, final FontSetting currentGlobalFont, final int location, final List<Paragraph> paragraphs, final Paragraph paragraph) throws BadLocationException {
        // The last-paragraph test uses equals, so a paragraph equal to the final one is treated as
        // last too. The list must not be empty; the caller only calls this while iterating its
        // elements.
        final boolean lastParagraph = paragraph.equals(paragraphs.get(paragraphs.size() - 1));

        // set the current location for resolving our paragraph attributes at the end
        int currentLocation = location;
        final int paragraphStart = currentLocation;

        // now insert all of the content's text
        for (final Content content : paragraph.getContents()) {
            // As with paragraphs, equals decides "last"; a content equal to the final one also
            // gets the trailing "\n" appended and then removed.
            final boolean lastContent = content.equals(paragraph.getContents().get(paragraph.getContents().size() - 1));

            // create the content text's colors
            final SimpleAttributeSet contentAttributes = createAttributeSet(currentGlobalFont, content);

            // if the content has any images, we want to add them
            if (!content.getImages().isEmpty()) {
                for (final TextEmbeddedImage textEmbeddedImage : content.getImages()) {
                    // only handle text embedded images that have an image
                    if (textEmbeddedImage.getImageIcon() != null) {
                        // save the image to the styled document
                        addImage(styledDocument, currentLocation, textEmbeddedImage.getImageIcon(), textEmbeddedImage.getType(), textEmbeddedImage.getAlign());
                        currentLocation++;
                    } else if (textEmbeddedImage.getRef() != null) {
                        // this is an image reference, so add the reference
                        addComponentReference(styledDocument, currentLocation, textEmbeddedImage.getRef(), "bottom");
                        currentLocation++;
                    }
                }
            }

            // if the content has any component references, we need to add them
            if (!content.getComponentReferences().isEmpty()) {
                for (final ComponentReference componentReference : content.getComponentReferences()) {
                    addComponentReference(styledDocument, currentLocation, componentReference.getId(), componentReference.getValign());
                    currentLocation++;
                }
            }

            // see if we need to add a carriage return
            final String contentText = content.getText() + (lastContent ? "\n" : "");

            // insert the text
            styledDocument.insertString(currentLocation, contentText, contentAttributes);

            // remove the carriage-return for the last content of a paragraph unless its the last paragraph
            if (lastContent && !lastParagraph) {
                // The "\n" just appended is taken off the document's end, not at currentLocation,
                // so this is only right while paragraphs are appended at the end of the document,
                // as appendDocument does.
                styledDocument.remove(styledDocument.getLength() - 1, 1);
            }

            // update location by the length of the content's text that we inserted
            currentLocation += contentText.length();
        }

        // see if this was the carriage return paragraph
        if (paragraph.getContents().isEmpty()) {
            // An empty paragraph still needs a character for its paragraph element, so a bare line
            // break with no attributes stands in for content.
            styledDocument.insertString(currentLocation, "\n", new SimpleAttributeSet());

            // remove the carriage-return if it is not the last paragraph
            if (!lastParagraph) {
                styledDocument.remove(styledDocument.getLength() - 1, 1);
            }

            // update location by one character now that we inserted the carraige return
            currentLocation++;
        }

        final SimpleAttributeSet paragraphAttributes = createAttributeSet(paragraph);

        // this paragraph termionator is here to cause the paragraph to take, it does NOT remove or affect styles beyond
        // the begin and end of the paragraph itself. It goes at the document's end; for all but the last paragraph it
        // takes the place of the "\n" removed above, which currentLocation still counts.
        styledDocument.insertString(styledDocument.getLength(), "\n", null);

        // at the end of the paragraph, indicate that an empty paragraph should also have certain attributes, if asked
        final int paragraphLength = currentLocation - paragraphStart;
        styledDocument.setParagraphAttributes(paragraphStart, paragraphLength, paragraphAttributes, false);
        if (defaultStyle != null) {
            // The logical style is set per paragraph so the text pane's default font, used by the
            // rendering callers, applies where content sets no font of its own.
            styledDocument.setLogicalStyle(paragraphStart, defaultStyle);
        }

        // return the new location for the next paragraph
        return currentLocation;
    }

    /**
     * Parses the styled XML and appends its paragraphs to the end of the styled document.
     * <p>
     * XML without any tags is treated as a single paragraph of plain text.
     *
     * @param styledDocument the document to append to
     * @param xml            the XML to add
     * @param defaultStyle   the default style
     * @throws Exception if it fails
     */
    public static void appendDocument(final StyledDocument styledDocument, final String xml, final Style defaultStyle) throws Exception {
        // parse the XML into an object model
        final DepthFirstXMLNodeDispatcher dispatcher = new DepthFirstXMLNodeDispatcher();
        // Appending starts at the current end, so existing text is kept and new paragraphs follow
        // it.
        final int insertPoint = Math.max(0, styledDocument.getLength());
        final StyledXMLVisitor visitor = new StyledXMLVisitor(insertPoint);

        // parse the input XML into a DOM node
        final Node root = XMLUtil.stringToDocument("<qti_text>" + xml + "</qti_text>", false).getDocumentElement();

        // the current global font each new paragraph can overwrite this font making the style the default until a new font is seen again.
        FontSetting currentGlobalFont = visitor.getCurrentGlobalFont();

        // dispatch and return the model
        // the model is actually the visitor - has the style, paragraphs, annotations mapped out, but not text.
        dispatcher.dispatch(root, visitor);

        // insert the paragraphs into the document
        int location = insertPoint;
        final List<Paragraph> paragraphs = visitor.getParagraphs();
        // Text with no tag at all yields no paragraphs from the visitor; it becomes one paragraph
        // holding one content with the whole string. An empty string yields nothing.
        if (paragraphs.isEmpty() && xml.length() > 0 && xml.indexOf("<") < 0) {
            // this is a pure text document, so make a paragraph and content
            final Paragraph p = new Paragraph(0, 0);
            final Content c = new Content(0, xml.length());
            c.setText(xml);
            p.contents.add(c);
            paragraphs.add(p);
        }

        // now render the paragraphs
        for (final Paragraph paragraph : paragraphs) {
            location = addParagraphToDocument(styledDocument, defaultStyle, currentGlobalFont, location, paragraphs, paragraph);
        }

        // remove the last \n - its only used for the paragraph attribute to take
        if (styledDocument.getLength() > 0) {
            // Each paragraph leaves a trailing "\n" terminator so its paragraph attributes take;
            // the last paragraph also keeps the "\n" of its final content, so two characters are
            // dropped here. A document that was already empty before the call and gained nothing
            // skips this step.
            styledDocument.remove(styledDocument.getLength() - 2, 2);
        }
    }

    /**
     * Change the alignment on an image by rewriting the alignment part of its style name.
     * <p>
     * Returns true iff the image was found in the styled document and the alignment was changed.
     *
     * @param styledDocument the document to set the alignment on
     * @param image          the image to set the alignments on
     * @param newAlignment   the new alignment
     * @return true iff it worked
     */
    public static boolean changeAlignment(final StyledDocument styledDocument, final ImageIcon image, final String newAlignment) {
        final DepthFirstTreeNodeDispatcher dispatcher = new DepthFirstTreeNodeDispatcher();
        final ImageAlignChangeVisitor visitor = new ImageAlignChangeVisitor(styledDocument, newAlignment, image);

        // walk the document and look for the image that's supposed to change
        dispatcher.dispatch(new TextElementTreeNode(styledDocument.getDefaultRootElement(), null), visitor);
        return visitor.isSuccess();
    }

    /**
     * convert a styled document to XML string
     *
     * @param styledDocument the document
     * @return the XML as a string
     */
    public static String convertToXML(final StyledDocument styledDocument) {
        // walk the document and collect its paragraphs
        final DepthFirstTreeNodeDispatcher dispatcher = new DepthFirstTreeNodeDispatcher();
        final StyledDocumentVisitor visitor = new StyledDocumentVisitor(styledDocument);
        dispatcher.dispatch(new TextElementTreeNode(styledDocument.getDefaultRootElement(), null), visitor);

        // now write the paragraphs out to XML
        final StringBuilder buffer = new StringBuilder();
        // Paragraph.toXML merges adjacent contents of the same style before writing, so this call
        // mutates the collected paragraphs.
        for (final Paragraph paragraph : visitor.paragraphs) {
            buffer.append(paragraph.toXML());
        }
        return buffer.toString().trim();
    }

    /**
     * Creates a style my rolling up the properties of the parent paragraph
     *
     * @param paragraph the paragraph
     * @return the attribute set
     */
    private static SimpleAttributeSet createAttributeSet(final Paragraph paragraph) {
        final SimpleAttributeSet paragraphAttributes = new SimpleAttributeSet();
        if (paragraph.getAlign() != null) {
            paragraphAttributes.addAttribute(StyleConstants.Alignment, paragraph.getAlign());
        }
        if (paragraph.getLeftMargin() != null) {
            paragraphAttributes.addAttribute(StyleConstants.LeftIndent, paragraph.getLeftMargin());
        }
        if (paragraph.getRightMargin() != null) {
            paragraphAttributes.addAttribute(StyleConstants.RightIndent, paragraph.getRightMargin());
        }
        if (paragraph.getTextIndent() != null) {
            paragraphAttributes.addAttribute(StyleConstants.FirstLineIndent, paragraph.getTextIndent());
        }
        if (paragraph.getSpaceBefore() != null) {
            paragraphAttributes.addAttribute(StyleConstants.SpaceAbove, paragraph.getSpaceBefore());
        }
        if (paragraph.getSpaceAfter() != null) {
            paragraphAttributes.addAttribute(StyleConstants.SpaceBelow, paragraph.getSpaceAfter());
        }
        // Explicit tab stops are set first; a tab interval, if also present, overwrites the TabSet
        // attribute, so the interval wins in the document.
        if (paragraph.getTabStops() != null && !paragraph.getTabStops().isEmpty()) {
            paragraphAttributes.addAttribute(StyleConstants.TabSet, new TabSet(paragraph.getTabStops().toArray(new TabStop[paragraph.getTabStops().size()])));
        }
        if (paragraph.getTabInterval() != null) {
            final RoundingTabStop interval = paragraph.getTabInterval();
            paragraphAttributes.addAttribute(StyleConstants.TabSet, new IntervalicTabSet(interval.getSourceValue(), interval.getAlignment(), interval.getLeader()));
        }
        return paragraphAttributes;
    }

    /**
     * Creates a style my rolling up the properties of the global font setting
     * as well as the content's property.  The content always wins.
     *
     * @param globalFont the global font setting
     * @param content    the content
     * @return the attribute set
     */
    private static SimpleAttributeSet createAttributeSet(final FontSetting globalFont, final Content content) {
        final SimpleAttributeSet contentAttributes = new SimpleAttributeSet();
        if (content.isBold()) {
            contentAttributes.addAttribute(StyleConstants.Bold, true);
        }
        if (content.isDynamic()) {
            contentAttributes.addAttribute(STYLE_CONSTANT_DYNAMIC, true);
        }
        if (content.isUnderline()) {
            contentAttributes.addAttribute(StyleConstants.Underline, true);
        }
        if (content.isStrike()) {
            contentAttributes.addAttribute(StyleConstants.StrikeThrough, true);
        }
        if (content.isSub()) {
            contentAttributes.addAttribute(StyleConstants.Subscript, true);
        }
        if (content.isSup()) {
            contentAttributes.addAttribute(StyleConstants.Superscript, true);
        }
        if (content.isItalic()) {
            contentAttributes.addAttribute(StyleConstants.Italic, true);
        }
        // The content background is added here and again below, after the global background, so it
        // ends up overriding the global one.
        if (content.getBackColor() != null) {
            contentAttributes.addAttribute(StyleConstants.Background, content.getBackColor());
        }

        // first add all of the global font settings
        if (globalFont.getFontColor() != null) {
            contentAttributes.addAttribute(StyleConstants.Foreground, globalFont.getFontColor());
        }
        if (globalFont.getBackColor() != null) {
            contentAttributes.addAttribute(StyleConstants.Background, globalFont.getBackColor());
        }
        if (globalFont.getFontSize() != null) {
            // Stored font sizes are in 72-DPI units; the document holds them scaled to the screen
            // resolution and toXML converts back with toJava72DPISize.
            contentAttributes.addAttribute(StyleConstants.FontSize, toWindowsDPISize(globalFont.getFontSize()));
        }
        if (globalFont.getFontFace() != null) {
            contentAttributes.addAttribute(StyleConstants.FontFamily, globalFont.getFontFace());
        }

        // now add all of the section-based overrides.  The content always wins.
        if (content.getFontColor() != null) {
            contentAttributes.addAttribute(StyleConstants.Foreground, content.getFontColor());
        }
        if (content.getBackColor() != null) {
            contentAttributes.addAttribute(StyleConstants.Background, content.getBackColor());
        }
        if (content.getFontSize() != null) {
            contentAttributes.addAttribute(StyleConstants.FontSize, toWindowsDPISize(content.getFontSize()));
        }
        if (content.getFontFace() != null) {
            contentAttributes.addAttribute(StyleConstants.FontFamily, content.getFontFace());
        }
        if (content.getSpanName() != null) {
            contentAttributes.addAttribute(STYLE_CONSTANT_NAMED_BLOCK, content.getSpanName());
        }
        return contentAttributes;
    }

    /**
     * internal mechanism for computing dots to inches based on the screen DPI
     *
     * @param dots the number of dots
     * @return the size in inches
     */
    public static float dotsToInches(final float dots) {
        final int screenDPI = Toolkit.getDefaultToolkit().getScreenResolution();
        return dots / screenDPI;
    }

    /**
     * encapsulate the component from the attribute set
     *
     * @param e the element
     * @return the component or null
     */
    private static ComponentReference getComponent(final Element e) {
        // Throws ClassCastException if the component attribute holds a component of another type.
        return (ComponentReference) e.getAttributes().getAttribute(StyleConstants.ComponentAttribute);
    }

    /**
     * encapsulate the image from the attribute set
     *
     * @param e the element
     * @return the image or null
     */
    private static Image getComponentImage(final Element e) {
        final ComponentReference c = getComponent(e);
        if (c == null) {
            return null;
        }
        return getComponentImage(c);
    }

    /**
     * paint the component into an image
     *
     * @param c the component
     * @return the image or null if the component has no size
     */
    private static Image getComponentImage(final ComponentReference c) {
        // A zero width or height gives null, because a BufferedImage cannot have a zero dimension.
        final Dimension dim = c.getSize();
        if (dim.height == 0 || dim.width == 0) {
            return null;
        }
        // create an image of the component
        final BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);
        // Painting uses the component's current size; it must already be sized, as the check above
        // requires.
        c.paint(image.getGraphics());
        return image;
    }

    /**
     * get the component references from the XML source
     *
     * @param xml the source XML
     * @return the components
     * @throws Exception should anything happen on the render
     */
    public static Collection<ComponentReference> getComponentReferences(final String xml) throws Exception {
        // A throwaway document is used only to collect the references; nothing is rendered.
        final StyledDocument doc = new JTextPane().getStyledDocument();
        appendDocument(doc, xml, null);

        return getComponentReferences(doc);
    }

    /**
     * get the component references from the styled document
     *
     * @param styledDocument the document
     * @return the component references
     */
    public static Collection<ComponentReference> getComponentReferences(final StyledDocument styledDocument) {
        final DepthFirstTreeNodeDispatcher dispatcher = new DepthFirstTreeNodeDispatcher();
        final ComponentDiscoveryVisitor visitor = new ComponentDiscoveryVisitor();

        // walk the document and collect all component references
        dispatcher.dispatch(new TextElementTreeNode(styledDocument.getDefaultRootElement(), null), visitor);
        return visitor.getComponents();
    }

    /**
     * encapsulate the image from the attribute set
     *
     * @param e the element
     * @return the image or null
     */
    private static Image getImage(final Element e) {
        // Returns the AWT image behind the icon, or null when the element holds no icon.
        final ImageIcon icon = (ImageIcon) e.getAttributes().getAttribute(StyleConstants.IconAttribute);
        if (icon == null) {
            return null;
        }
        return icon.getImage();
    }

    /**
     * render the source XML into an image by laying it out in a text pane.
     * This method can be called for any string of text containing the
     * allowable tags for the styles, sup, sub, etc.  You may have multiple
     * paragraphs, which will get rendered to a single image.
     *
     * @param xml        the source string containing the xml
     * @param fontFace   the name of the base font
     * @param fontSize   the size of the base font
     * @return the text image
     * @throws Exception if the rendering fails
     */
    public static BufferedImage getImage(final String xml, final String fontFace, final int fontSize) throws Exception {

        // first we create the view that will provide us our styled text rendering.
        final JTextPane view = new JTextPane();
        view.setFont(new Font(fontFace, Font.PLAIN, fontSize));
        // copy the XML into the document
        final Style defaultStyle = view.getStyledDocument().getStyle(StyleContext.DEFAULT_STYLE);
        final StyledDocument doc = view.getStyledDocument();

        try {
            appendDocument(doc, xml, defaultStyle);

            // now, stick the view into a blank window so that it gets laid out.
            final BlankWindow window = new BlankWindow(1000, 1000, "test");
            // The panel is built with the view, but the window's add call below moves the view
            // into the window's content, so the view ends in whichever parent added it last.
            final JPanel contentPanel = new JPanel();
            contentPanel.removeAll();
            contentPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.NORTHWEST;


            contentPanel.add(view, gbc);
            window.setContentPane(contentPanel);

            window.add(view);
            window.pack();
            window.setVisible(true);

            // render the styled text onto an image.
            final Rectangle bounds = view.getBounds();
            // A zero width or height would make the BufferedImage constructor throw, so each is
            // raised to at least one pixel.
            if (bounds.getWidth() == 0) {
                bounds.setSize(1, (int) bounds.getHeight());
            }
            if (bounds.getHeight() == 0) {
                bounds.setSize((int) bounds.getWidth(), 1);
            }
            final BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
            final Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, bounds.width, bounds.height);
            // The window is disposed only on success; an exception after it is shown leaves it to
            // the catch, which logs and rethrows.
            view.revalidate();
            view.paint(graphics);
            window.dispose();

            return image;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * get the images and their alignments from the styled document
     *
     * @param styledDocument the document
     * @return the images mapped to their alignment
     */
    public static Map<ImageIcon, String> getImages(final StyledDocument styledDocument) {
        final DepthFirstTreeNodeDispatcher dispatcher = new DepthFirstTreeNodeDispatcher();
        final ImageDiscoveryVisitor visitor = new ImageDiscoveryVisitor();

        // walk the document and collect all image references
        dispatcher.dispatch(new TextElementTreeNode(styledDocument.getDefaultRootElement(), null), visitor);
        return visitor.getImageIcons();
    }

    /**
     * A utility that renders the styled XML and returns the unstyled plain text of the document.
     *
     * @param styledText the styled source document
     * @return the plain text
     * @throws Exception if it fails
     */
    public static String getPlainText(final String styledText) throws Exception {
        final StyledDocument doc = new JTextPane().getStyledDocument();
        appendDocument(doc, (styledText == null ? "<p/>" : styledText), null);
        return doc.getText(0, doc.getLength());
    }

    /**
     * Get a substring of the document starting and ending at the specified indexes
     *
     * @param styledText the source
     * @param start      where to start the new substring - so if its 0 get the whole string
     * @param end        where to end, so if its 1, it joins 0->1 and only the first letter
     * @return the new substring as styled text
     * @throws Exception if it fails
     */
    public static String getSubString(final String styledText, final int start, final int end) throws Exception {
        Validator.notNegative("start", start);
        Validator.notNegative("end", end);
        if (end < start) {
            throw new IllegalArgumentException("end must be >= start");
        }
        final StyledDocument doc = new JTextPane().getStyledDocument();
        appendDocument(doc, (styledText == null ? "<p/>" : styledText), null);

        int endToUse = end;
        if (endToUse > doc.getLength()) {
            endToUse = doc.getLength();
        }

        final StyledDocument doc2 = new JTextPane().getStyledDocument();

        // now do the actual extracting.
        for (int i = start; i < endToUse; i++) {
            final Element charElement = doc.getCharacterElement(i);
            final Element paragraphElement = doc.getParagraphElement(i);

            // copy the character and paragraph attributes
            final SimpleAttributeSet set = new SimpleAttributeSet(charElement.getAttributes());
            set.addAttributes(paragraphElement.getAttributes());
            final String t = doc.getText(i, 1);
            doc2.insertString(doc2.getLength(), t, set);
        }

        return convertToXML(doc2);
    }

    /**
     * render the source XML into an image.
     * This method can be called for any string of text containing the
     * allowable tags for the styles, sup, sub, etc.  You may have multiple
     * paragraphs, which will get rendered to a single image.
     *
     * @param value               the source string containing the xml
     * @param defaultFont         the name of the base font
     * @param defaultFontSize     the size of the base font
     * @param maxWidth            the maximum size of the image to render
     * @param alignMinimumWidth   if true, use the computed minimum width produced by looking at the lines of text, otherwise
     *                            use the specified max width for center/right justified images - useful for answer images.
     * @return the text image
     * @throws Exception if the rendering fails
     */
    public static BufferedImage getTextImage(final String value, final String defaultFont, final int defaultFontSize, final int maxWidth, final boolean alignMinimumWidth) throws Exception {
        return getTextImage(value, defaultFont, defaultFontSize, maxWidth, alignMinimumWidth, new ComponentImageProvider() {
            public TextImage getImage(final ComponentReference componentReference) {
                // paint the component itself into an image
                final Image image = getComponentImage(componentReference);
                return new StyledTextUtils.TextImage() {
                    public int getAscent() {
                        return image == null ? 0 : image.getHeight(null);
                    }

                    public int getWidth() {
                        return image == null ? 0 : image.getWidth(null);
                    }

                    public Image getImage() {
                        return image;
                    }

                    public int getDescent() {
                        return 0;
                    }
                };
            }
        });
    }


    /**
     * render the source XML into an image.
     * This method can be called for any string of text containing the
     * allowable tags for the styles, sup, sub, etc.  You may have multiple
     * paragraphs, which will get rendered to a single image.
     *
     * @param styledText          the source string containing the styled XML
     * @param defaultFont         the name of the base font
     * @param defaultFontSize     the size of the base font
     * @param maxWidth            the maximum size of the image to render
     * @param alignMinimumWidth   if true, use the computed minimum width produced by looking at the lines of text, otherwise
     *                            use the specified max width for center/right justified images - useful for answer images.
     * @param componentImageProvider the interface implementer that will render a component into an image.
     * @return the text image
     * @throws Exception if the rendering fails
     */
    public static BufferedImage getTextImage(final String styledText, final String defaultFont, final int defaultFontSize, final int maxWidth, final boolean alignMinimumWidth, final ComponentImageProvider componentImageProvider) throws Exception {
        // handle a null styled text
        final String styledTextToUse = (styledText == null ? "<p/>" : styledText);

        final JTextPane view = new JTextPane();
        view.setFont(new Font(defaultFont, Font.PLAIN, defaultFontSize));

        // now add the text we want to have rendered into the text window.
        final Style defaultStyle = view.getStyledDocument().getStyle(StyleContext.DEFAULT_STYLE);
        final StyledDocument doc = view.getStyledDocument();
        appendDocument(doc, styledTextToUse, defaultStyle);

        // get the text bounds of the document
        final List<TextLineAttributes> textBounds = getTextLineBounds(styledTextToUse, defaultFont, defaultFontSize, maxWidth, componentImageProvider);

        // create the image we're going to render onto
        int imageHeight = 1;
        int imageWidth = 1;
        for (final TextLineAttributes bounds : textBounds) {
            imageHeight += bounds.getHeight();
            imageWidth = Math.max(bounds.width, imageWidth);

            // handle center alignment
            if (StyleConstants.ALIGN_CENTER == bounds.getAlignment() || StyleConstants.ALIGN_RIGHT == bounds.getAlignment()) {
                if (!alignMinimumWidth) {
                    // if we're not aligning on the minimum width of the height, we want to override whatever 
                    // the bounds say for this value and max it out here.
                    imageWidth = maxWidth;
                }
            }
        }

        final BufferedImage resultImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = (Graphics2D) resultImage.getGraphics();

        // Returned transparent, since the image type has alpha and nothing was drawn.
        if (textBounds.isEmpty()) {
            // there is nothing to render
            return resultImage;
        }

        int boundsIndex = 0;
        TextLineAttributes lineAttributes = textBounds.get(boundsIndex);
        int x = setXFromAlignment(imageWidth, lineAttributes);
        int y = lineAttributes.getAscent();
        int curY = 0;

        for (int i = 0; i < doc.getLength(); i++) {
            // the pratice of the word processor is that the large size sticks to the line containing it - and may not
            // flush down to lower pieces, even if the line is too long

            // check to see if it is a new line
            final String letter = doc.getText(i, 1);
            // Wrapping happens once x already exceeds maxWidth, so a line may overrun by one glyph
            // or image. The current character is still drawn on the new line, at the aligned
            // start.
            if (x > maxWidth) {
                // Indexes are clamped to the last line so a mismatch in line count reuses the
                // final line's metrics instead of throwing.
                final TextLineAttributes currentBounds = textBounds.get(Math.min(boundsIndex, textBounds.size() - 1));
                curY += currentBounds.getHeight();
                boundsIndex++;
                final TextLineAttributes nextBounds = textBounds.get(Math.min(boundsIndex, textBounds.size() - 1));
                y = curY + nextBounds.getAscent();
                x = setXFromAlignment(imageWidth, nextBounds);
            } else if ("\n".equals(letter)) {
                final TextLineAttributes currentBounds = textBounds.get(Math.min(boundsIndex, textBounds.size() - 1));
                curY += currentBounds.getHeight();
                boundsIndex++;
                final TextLineAttributes nextBounds = textBounds.get(Math.min(boundsIndex, textBounds.size() - 1));
                y = curY + nextBounds.getAscent();
                x = setXFromAlignment(imageWidth, nextBounds);
                // A line break is not drawn; it only moves to the next line.
                continue;
            }

            final Element e = doc.getCharacterElement(i);

            final String fontfamily = (String) e.getAttributes().getAttribute(StyleConstants.FontFamily);
            final String fontfamilyToUse = (fontfamily == null ? defaultFont : fontfamily);
            Integer fontSize = (Integer) e.getAttributes().getAttribute(StyleConstants.FontSize);
            if (fontSize == null) {
                fontSize = defaultFontSize;
            }

            // turn anti-aliasing on for larger fonts
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, (fontSize > 10 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF));
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, (fontSize > 10 ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            final boolean bold = Boolean.TRUE.equals(e.getAttributes().getAttribute(StyleConstants.Bold));
            final boolean italic = Boolean.TRUE.equals(e.getAttributes().getAttribute(StyleConstants.Italic));
            final boolean underline = Boolean.TRUE.equals(e.getAttributes().getAttribute(StyleConstants.Underline));
            final boolean strike = Boolean.TRUE.equals(e.getAttributes().getAttribute(StyleConstants.StrikeThrough));
            Image image = getImage(e);
            if (image == null) {
                final ComponentReference ref = getComponent(e);
                if (ref != null) {
                    // A component is drawn through the caller's provider; a plain image takes
                    // priority when an element has both.
                    image = componentImageProvider.getImage(ref).getImage();
                    if (image == null) {
                        // an unresolved component takes no room, as in getTextLineBounds
                        continue;
                    }
                }
            }
            g.setColor(Color.BLACK);
            final Color fore = (Color) e.getAttributes().getAttribute(StyleConstants.Foreground);
            if (fore != null) {
                g.setColor(fore);
            }
            final Color back = (Color) e.getAttributes().getAttribute(StyleConstants.Background);

            int style = Font.PLAIN;
            if (bold) {
                style |= Font.BOLD;
            }
            if (italic) {
                style |= Font.ITALIC;
            }

            final Font f = new Font(fontfamilyToUse, style, fontSize);
            g.setFont(f);

            final Rectangle2D bounds = g.getFontMetrics().getStringBounds(letter, g);

            // paint the background.
            if (back != null) {
                final Color old = g.getColor();
                g.setColor(back);
                // The background box is drawn from y minus the glyph height up to the baseline, so
                // it does not cover descenders.
                g.fillRect(x, y - (int) bounds.getHeight(), (int) bounds.getWidth(), (int) bounds.getHeight());
                g.setColor(old);
            }
            g.drawString(letter, x, y);

            // underline each letter.
            if (underline) {
                g.drawLine(x, y, x + (int) bounds.getWidth(), y);
            }

            // strike through
            if (strike) {
                g.drawLine(x, y - g.getFontMetrics().getMaxAscent() / 2, x + (int) bounds.getWidth(), y - g.getFontMetrics().getMaxAscent() / 2);
            }

            // Images sit on the baseline, bottom edge at y, and advance x by their width instead
            // of the glyph width.
            if (image != null) {
                g.drawImage(image, x, y - image.getHeight(null), null);
                x += image.getWidth(null);
            } else {
                x += (int) bounds.getWidth();
            }
        }
        return resultImage;
    }

    /**
     * get the line bounds from the STYLED XML text.
     *
     * @param value           the source text
     * @param defaultFont     the font name
     * @param defaultFontSize the font size
     * @param maxWidth        the maximum width for any point in the text
     * @return the list of text bounds, by line
     * @throws Exception if it fails
     */
    public static List<TextLineAttributes> getTextLineBounds(final String value, final String defaultFont, final int defaultFontSize, final int maxWidth) throws Exception {
        return getTextLineBounds(value, defaultFont, defaultFontSize, maxWidth, new ComponentImageProvider() {
            public TextImage getImage(final ComponentReference componentReference) {
                // paint the component itself into an image
                final Image image = getComponentImage(componentReference);
                return new StyledTextUtils.TextImage() {
                    public int getAscent() {
                        return image == null ? 0 : image.getHeight(null);
                    }

                    public int getWidth() {
                        return image == null ? 0 : image.getWidth(null);
                    }

                    public Image getImage() {
                        return image;
                    }

                    public int getDescent() {
                        return 0;
                    }
                };
            }
        });
    }

    /**
     * get the line bounds from the STYLED XML text.
     *
     * @param styledText             the source (styled) text
     * @param defaultFont            the font name
     * @param defaultFontSize        the font size
     * @param maxWidth               the maximum width for any point in the text
     * @param componentImageProvider the component image provider.
     * @return the list of text bounds, by line
     * @throws Exception if it fails
     */
    public static List<TextLineAttributes> getTextLineBounds(final String styledText, final String defaultFont, final int defaultFontSize, final int maxWidth, final ComponentImageProvider componentImageProvider) throws Exception {
        // handle a null styled text
        final String styledTextToUse = (styledText == null ? "<p/>" : styledText);

        final List<TextLineAttributes> ret = new ArrayList<TextLineAttributes>();

        final JTextPane view = new JTextPane();
        view.setFont(new Font(defaultFont, Font.PLAIN, defaultFontSize));

        // now add the text we want to have rendered into the text window.
        final Style defaultStyle = view.getStyledDocument().getStyle(StyleContext.DEFAULT_STYLE);
        final StyledDocument doc = view.getStyledDocument();

        appendDocument(doc, styledTextToUse, defaultStyle);

        // now render the lines into a set of bounds
        int x = 0;
        int y = 0;

        // The image exists only to supply a Graphics for font metrics; its size is irrelevant.
        final BufferedImage dummyImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        final Graphics fontGraphics = dummyImage.getGraphics();

        int maxAscent = 0;
        int maxDescent = 0;
        int charCount = 0;
        for (int i = 0; i < doc.getLength(); i++) {
            // the pratice of the word processor is that the large size sticks to the line containing it - and may not
            // flush down to lower pieces, even if the line is too long

            // check to see if it is a new line
            final String letter = doc.getText(i, 1);
            // Once the running width passes maxWidth, the line closes with the alignment of the
            // previous character's paragraph. The current character is not measured, so its width
            // is not counted on either line.
            if (x > maxWidth) {
                final Integer align = (Integer) doc.getParagraphElement(i - 1).getAttributes().getAttribute(StyleConstants.Alignment);
                ret.add(new TextLineAttributes(maxAscent, maxDescent, x, (align == null ? StyleConstants.ALIGN_JUSTIFIED : align)));

                y = 0;
                x = 0;
                maxAscent = maxDescent = 0;
                charCount = 0;
            } else if ("\n".equals(letter)) {

                // finish this line and add the font metric bounds for a \n character
                final Integer align = (Integer) doc.getParagraphElement(i).getAttributes().getAttribute(StyleConstants.Alignment);
                // The result is unused; the font metrics that follow come from the last font set
                // on the context.
                fontGraphics.getFontMetrics().getStringBounds(" ", fontGraphics);
                // A line ending in "\n" keeps at least the ascent and descent of the last font
                // used, so an empty line still has height; width is at least one pixel.
                ret.add(new TextLineAttributes(
                        Math.max(maxAscent, fontGraphics.getFontMetrics().getMaxAscent()),
                        Math.max(maxDescent, fontGraphics.getFontMetrics().getMaxDescent()), Math.max(x, 1), (align == null ? StyleConstants.ALIGN_JUSTIFIED : align)));

                y = 0;
                x = 0;
                maxAscent = maxDescent = 0;
                // Set to one, not zero, so a document ending right after a line break still adds a
                // final line below.
                charCount = 1;
                continue;
            }

            final Element e = doc.getCharacterElement(i);

            String fontFamily = (String) e.getAttributes().getAttribute(StyleConstants.FontFamily);
            if (fontFamily == null) {
                fontFamily = defaultFont;
            }
            Integer fontSize = (Integer) e.getAttributes().getAttribute(StyleConstants.FontSize);
            if (fontSize == null) {
                fontSize = defaultFontSize;
            }

            Image image = getImage(e);
            final ComponentReference componentReference = getComponent(e);

            final boolean bold = Boolean.TRUE.equals(e.getAttributes().getAttribute(StyleConstants.Bold));
            final boolean italic = Boolean.TRUE.equals(e.getAttributes().getAttribute(StyleConstants.Italic));

            int style = Font.PLAIN;
            if (bold) {
                style |= Font.BOLD;
            }
            if (italic) {
                style |= Font.ITALIC;
            }

            if (image == null && componentReference == null) {
                final Font f = new Font(fontFamily, style, fontSize);
                fontGraphics.setFont(f);

                final Rectangle2D bounds = fontGraphics.getFontMetrics().getStringBounds(letter, fontGraphics);
                y = Math.max(y, fontGraphics.getFontMetrics().getMaxAscent());
                x += (int) bounds.getWidth();
                maxAscent = Math.max(maxAscent, fontGraphics.getFontMetrics().getMaxAscent());
                maxDescent = Math.max(maxDescent, fontGraphics.getFontMetrics().getMaxDescent());
            } else {
                if (componentReference != null) {
                    // handle a composite component
                    final TextImage textImage = componentImageProvider.getImage(componentReference);
                    x += textImage.getWidth();
                    y = Math.max(y, textImage.getAscent());
                    maxAscent = Math.max(maxAscent, textImage.getAscent());
                    maxDescent = Math.max(maxDescent, textImage.getDescent());
                } else {
                    // this is a single image; its alignment is stored in the style name
                    final String name = (String) e.getAttributes().getAttribute(StyleConstants.NameAttribute);
                    // Relies on the "type:align:n" naming from addImage; an icon inserted under
                    // another style name fails here.
                    final String[] parts = name.split(":");
                    final String align = parts[1];
                    x += image.getWidth(null);
                    y = Math.max(y, image.getHeight(null));
                    // Bottom-aligned images rise entirely above the baseline; centered ones split
                    // half above and half below.
                    if ("bottom".equals(align)) {
                        maxAscent = Math.max(maxAscent, image.getHeight(null));
                    }
                    if ("center".equals(align)) {
                        maxAscent = Math.max(maxAscent, image.getHeight(null) / 2);
                        maxDescent = Math.max(maxDescent, image.getHeight(null) / 2);
                    }
                    if ("top".equals(align)) {
                        maxDescent = Math.max(maxDescent - y, image.getHeight(null) / 2);
                    }
                }
            }
            charCount++;
        }

        // add the last line, if there is one
        if (charCount > 0) {
            final Integer align = (Integer) doc.getParagraphElement(doc.getLength() - 1).getAttributes().getAttribute(StyleConstants.Alignment);
            ret.add(new TextLineAttributes(Math.max(maxAscent, fontGraphics.getFontMetrics().getMaxAscent()), Math.max(maxDescent, fontGraphics.getFontMetrics().getMaxDescent()), Math.max(x, 1), (align == null ? StyleConstants.ALIGN_JUSTIFIED : align)));
        }
        return ret;
    }

    // Inverse of dotsToInches. Example: 2.0 inches on a 96-DPI screen give 192.0 dots.
    public static float inchesToDots(final float inches) {
        final int screenDPI = Toolkit.getDefaultToolkit().getScreenResolution();
        return screenDPI * inches;
    }

    /**
     * make a big decimal
     *
     * @param value the value to pivot into a big decimal
     * @return the big decimal
     */
    public static BigDecimal makeBigDecimal(final float value) {
        // format it to 3 digit precision
        return (new BigDecimal(value)).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * make a reverse map
     *
     * @param map the map to rip into a new map
     * @param <V> the value of the other map
     * @param <K> the key of the other map
     * @return the new map
     */
    public static <V, K> Map<V, K> reverseMap(final Map<K, V> map) {
        final Map<V, K> reverseMap = new LinkedHashMap<V, K>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            reverseMap.put(entry.getValue(), entry.getKey());
        }
        return reverseMap;
    }

    /**
     * internal mechanism for setting up the x position based on the computed paragraph alignment
     * value.  It also figures out if its right justified or center justfied and sets it accordingly.
     *
     * @param maxWidth       the maximum width of the area
     * @param lineAttributes the line attributes
     * @return the x position for the line
     */
    private static int setXFromAlignment(final int maxWidth, final TextLineAttributes lineAttributes) {
        int x = 0;

        // Only the four paragraph alignments are handled; any other value leaves x at 0. Right and
        // center can go negative when the line is wider than maxWidth.
        switch (lineAttributes.getAlignment()) {
            case StyleConstants.ALIGN_LEFT:
                x = 0;
                break;
            case StyleConstants.ALIGN_RIGHT:
                x = maxWidth - lineAttributes.getWidth();
                break;
            case StyleConstants.ALIGN_CENTER:
                x = (maxWidth - lineAttributes.getWidth()) / 2;
                break;
            case StyleConstants.ALIGN_JUSTIFIED:
                x = 0;
                break;
        }
        return x;
    }

    /**
     * Split this prompt using provided delimiter
     *
     * @param styledText the prompt
     * @param delimiter  the delimiter
     * @return a list containing split parts
     * @throws Exception if it fails
     */
    public static List<String> split(final String styledText, final String delimiter) throws Exception {
        final List<String> splits = new ArrayList<String>();

        final String plainText = StyledTextUtils.getPlainText(styledText);
        final int start = plainText.indexOf(delimiter);
        if (start < 0) {
            // no delimiter found.
            splits.add(styledText);
            return splits;
        }
        final int end = start + delimiter.length();

        // get the first part
        final String split1 = getSubString(styledText, 0, start);
        splits.add(split1);

        // get the remaining part, and keep splitting it by the delimiter.
        final String split2 = getSubString(styledText, end, plainText.length());
        splits.addAll(split(split2, delimiter));
        return splits;
    }

    /**
     * converts windows dpi items to java
     *
     * @param windowsFontSize the source size
     * @return the int of java
     */
    public static int toJava72DPISize(final int windowsFontSize) {
        final float screenDPI = Toolkit.getDefaultToolkit().getScreenResolution();
        // Rounds to the nearest point. Example: 16 on a 96-DPI screen gives 16 * 72 / 96 + 0.5 =
        // 12.5, so 12.
        return (int) (windowsFontSize * JAVA_DPI / screenDPI + 0.5);
    }

    /**
     * converts java dpi item to windows
     *
     * @param java72DPIFontSize the source size
     * @return the int of windows
     */
    public static int toWindowsDPISize(final int java72DPIFontSize) {
        final float screenDPI = Toolkit.getDefaultToolkit().getScreenResolution();
        // Rounds to the nearest pixel, as toJava72DPISize does, so the pair round-trips. Example:
        // 10 on a 100-DPI screen gives 10 * 100 / 72 + 0.5 = 14.39, so 14.
        return (int) (java72DPIFontSize * screenDPI / JAVA_DPI + 0.5);
    }

    /**
     * Collects the component references found in the document.  Dispatch this to the dispatcher to get the callback.
     */
    private static class ComponentDiscoveryVisitor implements Visitor<TreeNode> {

        private final Collection<ComponentReference> components = new ArrayList<ComponentReference>();

        public boolean enter(final TreeNode node) {
            if (node instanceof TextElementTreeNode.StyleNode) {
                final TextElementTreeNode.StyleNode styleNode = (TextElementTreeNode.StyleNode) node;

                final Component component = StyleConstants.getComponent(styleNode.getStyle());
                if (component != null && component instanceof ComponentReference) {
                    components.add((ComponentReference) component);
                }
            }
            if (node instanceof TextElementTreeNode.StyleConstantNode) {
                final TextElementTreeNode.StyleConstantNode styleConstantNode = (TextElementTreeNode.StyleConstantNode) node;
                if (StyleConstants.ComponentAttribute.equals(styleConstantNode.getKey())) {
                    final Component component = (Component) styleConstantNode.getValue();
                    if (component != null && component instanceof ComponentReference) {
                        components.add((ComponentReference) component);
                    }

                }
            }
            return true;
        }

        public Collection<ComponentReference> getComponents() {
            return components;
        }

        public boolean leave(final TreeNode node) {
            return true;
        }
    }

    /**
     * Data representation of the content
     * <p>
     * This is not an immutable class.
     */
    protected static final class Content {
        private Color backColor;

        /**
         * bold flag
         */
        private boolean bold;

        /**
         * component references
         *
         * @see ComponentReference
         */
        private final List<ComponentReference> componentReferences = new ArrayList<ComponentReference>();

        /**
         * dynamic flag
         */
        private boolean dynamic;

        /**
         * link to end
         */
        private int end;

        /**
         * local font color - wiill take precedence over global font settings
         */
        private Color fontColor;

        /**
         * local font face - may be null - will take precedence over global font settings
         */
        private String fontFace;

        /**
         * link to local font size - may be null - will take precedence over global font settings
         */
        private Integer fontSize;

        /**
         * local images, in document order
         */
        private final List<TextEmbeddedImage> images = new ArrayList<TextEmbeddedImage>();

        /**
         * italic flag
         */
        private boolean italic;

        /**
         * the "span name", written as the "id" attribute of the span tag.
         */
        private String spanName;

        /**
         * link to start
         */
        private int start;

        /**
         * strike flag
         */
        private boolean strike;

        /**
         * subscript flag
         */
        private boolean sub;

        /**
         * superscript flag
         */
        private boolean sup;

        /**
         * link to text
         */
        private String text = "";

        /**
         * underline flag
         */
        private boolean underline;

        /**
         * Constructor
         *
         * @param start start location in document
         * @param end   end location in document
         */
        Content(final int start, final int end) {
            // start and end are document offsets; they are kept for merging and are not checked
            // against each other.
            setEnd(end);
            setStart(start);
        }

        /**
         * internal method for adding a child element to the current element
         *
         * @param currentElement the current element
         * @param name           the name of the child to add
         * @return the new element added to the current parent
         */
        private static org.w3c.dom.Element addChild(final org.w3c.dom.Element currentElement, final String name) {
            final org.w3c.dom.Element newElement = currentElement.getOwnerDocument().createElement(name);
            currentElement.appendChild(newElement);
            return newElement;
        }

        /**
         * internal method for appending a color hex to the string builder
         *
         * @param builder    the builder
         * @param colorValue the current color value
         */
        private static void appendColorHex(final StringBuilder builder, final int colorValue) {
            // Pads to two hex digits. Example: 5 gives "05", 171 gives "AB".
            if (colorValue < 16) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(colorValue).toUpperCase());
        }

        /**
         * convert from Java Color to RRGGBB type format
         *
         * @param color the color to make into a string
         * @return the string
         */
        public static String colorToString(final Color color) {
            final StringBuilder buffer = new StringBuilder(20);
            buffer.append('#');
            appendColorHex(buffer, color.getRed());
            appendColorHex(buffer, color.getGreen());
            appendColorHex(buffer, color.getBlue());
            // Example: red 255, green 0, blue 128 gives "#ff0080". Alpha is dropped.
            return buffer.toString().toLowerCase(Locale.US);
        }

        /**
         * get the background color
         *
         * @return the background color for this block of content
         */
        public Color getBackColor() {
            return backColor;
        }

        /**
         * get the component references
         *
         * @return the references
         */
        public List<ComponentReference> getComponentReferences() {
            return componentReferences;
        }

        /**
         * get the end location
         *
         * @return the end
         */
        public int getEnd() {
            return end;
        }

        /**
         * get the local font color
         *
         * @return the local font color - may be null
         */
        public Color getFontColor() {
            return fontColor;
        }

        /**
         * get the font face of the local content text
         *
         * @return the local font face
         */
        public String getFontFace() {
            return fontFace;
        }

        /**
         * get the font size of the local content text
         *
         * @return the local size
         */
        public Integer getFontSize() {
            return fontSize;
        }

        /**
         * getter for the attached images
         *
         * @return the images
         */
        public List<TextEmbeddedImage> getImages() {
            return images;
        }

        /**
         * get the span name.  This name will be used as the "id" of the generated span tag.
         *
         * @return the internal-linking name for this sub-document
         */
        public String getSpanName() {
            return spanName;
        }

        /**
         * get the start location
         *
         * @return start
         */
        public int getStart() {
            return start;
        }

        /**
         * text
         *
         * @return the text
         */
        public String getText() {
            return text;
        }

        /**
         * generate a hash code for the content
         *
         * @return the hashcode
         */
        @Override
        public int hashCode() {
            int result = (backColor != null ? backColor.hashCode() : 0);
            result = 31 * result + (bold ? 1 : 0);
            result = 31 * result + (dynamic ? 1 : 0);
            result = 31 * result + end;
            result = 31 * result + (fontColor != null ? fontColor.hashCode() : 0);
            result = 31 * result + (fontFace != null ? fontFace.hashCode() : 0);
            result = 31 * result + (fontSize != null ? fontSize.hashCode() : 0);
            result = 31 * result + images.hashCode();
            result = 31 * result + (italic ? 1 : 0);
            result = 31 * result + start;
            result = 31 * result + (strike ? 1 : 0);
            result = 31 * result + (sub ? 1 : 0);
            result = 31 * result + (sup ? 1 : 0);
            result = 31 * result + (text != null ? text.hashCode() : 0);
            result = 31 * result + (spanName != null ? spanName.hashCode() : 0);
            result = 31 * result + (underline ? 1 : 0);
            return result;
        }

        /**
         * bold flag
         *
         * @return bold
         */
        public boolean isBold() {
            return bold;
        }

        /**
         * Predicate to determine if this content is "dynamic"
         *
         * @return whether the styled text is dynamic
         */
        public boolean isDynamic() {
            return dynamic;
        }

        /**
         * italic flag
         *
         * @return italic
         */
        public boolean isItalic() {
            return italic;
        }

        /**
         * strike flag
         *
         * @return strike
         */
        public boolean isStrike() {
            return strike;
        }

        /**
         * sub flag
         *
         * @return sub
         */
        public boolean isSub() {
            return sub;
        }

        /**
         * sup flag
         *
         * @return sup
         */
        public boolean isSup() {
            return sup;
        }

        /**
         * underline flag
         *
         * @return underline
         */
        public boolean isUnderline() {
            return underline;
        }

        /**
         * method to determine if this content is the same style as another content
         *
         * @param content the other content
         * @return true iff these are the same styles (eg: fonts) regardless of the embedded text.
         */
        public boolean sameStyle(final Content content) {
            if (bold != content.bold) {
                return false;
            }
            if (dynamic != content.dynamic) {
                return false;
            }
            if (italic != content.italic) {
                return false;
            }
            if (strike != content.strike) {
                return false;
            }
            if (sub != content.sub) {
                return false;
            }
            if (sup != content.sup) {
                return false;
            }
            if (underline != content.underline) {
                return false;
            }
            if (backColor != null ? !backColor.equals(content.backColor) : content.backColor != null) {
                return false;
            }
            if (fontColor != null ? !fontColor.equals(content.fontColor) : content.fontColor != null) {
                return false;
            }
            if (fontFace != null ? !fontFace.equals(content.fontFace) : content.fontFace != null) {
                return false;
            }
            if (spanName != null ? !spanName.equals(content.spanName) : content.spanName != null) {
                return false;
            }
            if (fontSize != null ? !fontSize.equals(content.fontSize) : content.fontSize != null) {
                return false;
            }
            return images.equals(content.images) && componentReferences.equals(content.componentReferences);
        }

        /**
         * setter for back color
         *
         * @param backColor back color
         */
        public void setBackColor(final Color backColor) {
            this.backColor = backColor;
        }

        /**
         * bold flag
         *
         * @param bold bold
         */
        public void setBold(final boolean bold) {
            this.bold = bold;
        }

        /**
         * Sets the dynamic property
         *
         * @param dynamic the value
         */
        public void setDynamic(final boolean dynamic) {
            this.dynamic = dynamic;
        }

        /**
         * set the end position
         *
         * @param end the end
         */
        public void setEnd(final int end) {
            this.end = end;
        }

        /**
         * setter for the font color
         *
         * @param fontColor font color
         */
        public void setFontColor(final Color fontColor) {
            this.fontColor = fontColor;
        }

        /**
         * setter for the font face
         *
         * @param fontFace font Face
         */
        public void setFontFace(final String fontFace) {
            this.fontFace = fontFace;
        }

        /**
         * setter for the font size
         *
         * @param fontSize font Size
         */
        public void setFontSize(final Integer fontSize) {
            this.fontSize = fontSize;
        }

        /**
         * italic flag
         *
         * @param italic italic
         */
        public void setItalic(final boolean italic) {
            this.italic = italic;
        }

        /**
         * Set the name of the block for identification within the document
         *
         * @param spanName the name of the span
         */
        public void setSpanName(final String spanName) {
            this.spanName = spanName;
        }

        /**
         * set the start position
         *
         * @param start the start
         */
        public void setStart(final int start) {
            this.start = start;
        }

        /**
         * strike flag
         *
         * @param strike strike
         */
        public void setStrike(final boolean strike) {
            this.strike = strike;
        }

        /**
         * sub flag
         *
         * @param sub sub
         */
        public void setSub(final boolean sub) {
            this.sub = sub;
        }

        /**
         * sup flag
         *
         * @param sup sup
         */
        public void setSup(final boolean sup) {
            this.sup = sup;
        }

        /**
         * setter for the local content text
         *
         * @param text text
         */
        public void setText(final String text) {
            this.text = text;
        }

        /**
         * underline flag
         *
         * @param underline underline
         */
        public void setUnderline(final boolean underline) {
            this.underline = underline;
        }

        /**
         * render content to xml
         *
         * @param paragraphTag the tag
         */
        private void toXML(final org.w3c.dom.Element paragraphTag) {
            // a font tag is only needed if the content has local font information
            final boolean fontTag = getFontFace() != null || getFontSize() != null || getFontColor() != null || getBackColor() != null;
            org.w3c.dom.Element currentElement = paragraphTag;

            // write the span tag first so that everything else exists as a child element under it.
            if (getText().length() > 0 && getSpanName() != null && getSpanName().length() > 0) {
                currentElement = addChild(currentElement, "span");
                currentElement.setAttribute("id", getSpanName());
            }

            if (fontTag) {
                currentElement = addChild(currentElement, "font");
                if (getFontFace() != null) {
                    currentElement.setAttribute("face", getFontFace());
                }
                if (getFontSize() != null) {
                    // Sizes held in screen units go back to 72-DPI points. Example: 16 on a 96-DPI
                    // screen is written as "12".
                    currentElement.setAttribute("size", String.valueOf(toJava72DPISize(getFontSize())));
                }
                if (getFontColor() != null) {
                    currentElement.setAttribute("color", colorToString(getFontColor()));
                }
                if (getBackColor() != null) {
                    currentElement.setAttribute("bgcolor", colorToString(getBackColor()));
                }
            }
            if (getText().length() > 0) {
                if (isBold()) {
                    currentElement = addChild(currentElement, "b");
                }
                if (isItalic()) {
                    currentElement = addChild(currentElement, "i");
                }
                if (isStrike()) {
                    currentElement = addChild(currentElement, "strike");
                }
                if (isSub()) {
                    currentElement = addChild(currentElement, "sub");
                }
                if (isSup()) {
                    currentElement = addChild(currentElement, "sup");
                }
                if (isUnderline()) {
                    currentElement = addChild(currentElement, "u");
                }
            }

            // strip the line feeds from the text
            final String textData = getText().replace("\r", "").replace("\n", "");
            // The dyn tag is written only for text that is not blank.
            if (isDynamic() && textData.trim().length() > 0) {
                currentElement = addChild(currentElement, "dyn");
            }
            final Text textNode = currentElement.getOwnerDocument().createTextNode(textData);
            currentElement.appendChild(textNode);

            // now encode any images as base 64 strings
            for (final TextEmbeddedImage textEmbeddedImage : getImages()) {
                // only handle text embedded images that have an image
                if (textEmbeddedImage.getImageIcon() != null) {
                    // base 64 writes, so keep writing into the same string
                    try {
                        final StringBuilder builder = new StringBuilder();
                        final Base64Encoder encoder = new Base64StringEncoder(builder, false);

                        final BufferedImage image = ImageUtils.convert(textEmbeddedImage.getImageIcon().getImage());
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
                        ImageIO.write(image, textEmbeddedImage.getType(), baos);
                        baos.flush();
                        final byte[] bytes = baos.toByteArray();
                        encoder.encode(bytes);
                        encoder.flush();

                        // add an image tag to the paragraph
                        currentElement = addChild(paragraphTag, "img");
                        // The src holds a data URI, for example "data:image/png;base64," followed
                        // by the encoded bytes; the same type string names both the ImageIO writer
                        // and the MIME subtype.
                        currentElement.setAttribute("src", BASE64_IMG_PREFIX1 + textEmbeddedImage.getType() + BASE64_IMG_PREFIX2 + builder.toString());
                        currentElement.setAttribute("align", textEmbeddedImage.getAlign());
                    } catch (Exception ex) {
                        throw new RuntimeException("Failed to base64 encode the image", ex);
                    }
                }
            }

            // write all the component references through - there are no "children" - they are stand-alones
            for (final ComponentReference ref : getComponentReferences()) {
                currentElement = addChild(paragraphTag, "component");
                currentElement.setAttribute("ident", ref.getId());
                currentElement.setAttribute("align", ref.getValign());
            }
        }
    }

    /**
     * define the custom constants
     * <p>
     * This class is immutable.
     */
    public static class CustomConstant implements AttributeSet.CharacterAttribute, AttributeSet.FontAttribute {
        private final String name;

        /**
         * constructor
         *
         * @param name the name of the attribute as this block of text is styled appropriately.
         */
        private CustomConstant(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The global font setting, which the content's own settings override.
     */
    protected static final class FontSetting {
        private Color backColor;
        private Color fontColor;
        private String fontFace;
        private Integer fontSize;

        /**
         * get back color
         *
         * @return color
         */
        public Color getBackColor() {
            return backColor;
        }

        /**
         * fetch the font color
         *
         * @return the font color, null if it is default
         */
        public Color getFontColor() {
            return fontColor;
        }

        /**
         * fetch the font face
         *
         * @return the font face, null if it is default
         */
        public String getFontFace() {
            return fontFace;
        }

        /**
         * fetch font size
         *
         * @return the font size - null if this is default
         */
        public Integer getFontSize() {
            return fontSize;
        }

        /**
         * set back color
         *
         * @param backColor font color
         */
        public void setBackColor(final Color backColor) {
            this.backColor = backColor;
        }

        /**
         * set the font color
         *
         * @param fontColor font color
         */
        public void setFontColor(final Color fontColor) {
            this.fontColor = fontColor;
        }

        /**
         * set the font face
         *
         * @param fontFace font face
         */
        public void setFontFace(final String fontFace) {
            this.fontFace = fontFace;
        }

        /**
         * set the font size
         *
         * @param fontSize font size
         */
        public void setFontSize(final Integer fontSize) {
            this.fontSize = fontSize;
        }
    }

    /**
     * A visitor implementation that walks the document looking for image nodes and then resets their
     * alignment style.  This does not modify the doc/paragraph style, so the alignment change is local
     * to the given image.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    private static class ImageAlignChangeVisitor implements Visitor<TreeNode> {

        private final ImageIcon targetIcon;
        private final String newAlignment;
        private boolean success;
        private final StyledDocument doc;

        /**
         * constructor
         *
         * @param doc          the document
         * @param newAlignment the new alignment
         * @param targetIcon   the target icon
         */
        private ImageAlignChangeVisitor(final StyledDocument doc, final String newAlignment, final ImageIcon targetIcon) {
            Validator.notNull("doc", doc);
            this.newAlignment = newAlignment;
            this.targetIcon = targetIcon;
            this.doc = doc;
        }

        public boolean enter(final TreeNode node) {
            // walk the document and get the style node for the component
            if (node instanceof TextElementTreeNode) {
                final TextElementTreeNode textElementTreeNode = (TextElementTreeNode) node;
                final ImageIcon icon = (ImageIcon) StyleConstants.getIcon(textElementTreeNode.getElement().getAttributes());
                // Icons are compared with equals; every element holding a matching icon is
                // changed.
                if (icon != null && icon.equals(targetIcon)) {
                    // this is the image we want to set the new alignment for
                    // note that we have to modify the actual document element's style directly in order for the
                    // change to take... modifying the style itself does not work.

                    // we have to change the name, which is where we "stored it" when we did the alignment originally.
                    final String name = (String) textElementTreeNode.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
                    final String[] parts = name.split(":");
                    // Index 1 holds the alignment under the "type:align:n" name scheme; the other
                    // parts are kept and rejoined with ':'.
                    parts[1] = newAlignment;
                    String newName = "";
                    for (final String part : parts) {
                        if (newName.length() > 0) {
                            newName += ":";
                        }
                        newName += part;
                    }
                    final SimpleAttributeSet currentAttributes = new SimpleAttributeSet(textElementTreeNode.getElement().getAttributes());
                    currentAttributes.addAttribute(StyleConstants.NameAttribute, newName);
                    // Replace is true so the name attribute really changes on the element; adding
                    // over the style would not alter the resolved name.
                    doc.setCharacterAttributes(textElementTreeNode.getElement().getStartOffset(), textElementTreeNode.getElement().getEndOffset() - textElementTreeNode.getElement().getStartOffset(), currentAttributes, true);

                    final String nameTest = (String) textElementTreeNode.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
                    if (nameTest.equals(newName)) {
                        success = true;
                    }
                }
            }
            return true;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean leave(final TreeNode node) {
            return true;
        }
    }

    /**
     * Collects the images found in the document along with their alignment.  Dispatch this to the dispatcher to
     * get the callback.
     */
    private static class ImageDiscoveryVisitor implements Visitor<TreeNode> {

        private final Map<ImageIcon, String> imageIcons = new LinkedHashMap<ImageIcon, String>();

        public boolean enter(final TreeNode node) {
            // walk the document and get the style node for the image
            if (node instanceof TextElementTreeNode) {
                final TextElementTreeNode textElementTreeNode = (TextElementTreeNode) node;
                final ImageIcon icon = (ImageIcon) StyleConstants.getIcon(textElementTreeNode.getElement().getAttributes());
                if (icon != null) {
                    final String name = (String) textElementTreeNode.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
                    final String[] parts = name.split(":");

                    imageIcons.put(icon, parts[1]);
                }
            }
            return true;
        }

        public Map<ImageIcon, String> getImageIcons() {
            return imageIcons;
        }

        public boolean leave(final TreeNode node) {
            return true;
        }
    }

    /**
     * Data representation of a paragraph.  This is not an immutable class.
     */
    protected static final class Paragraph {
        private Integer align;

        /**
         * contents collection
         */
        private final List<Content> contents = new ArrayList<Content>();

        /**
         * link to end
         */
        private int end;

        /**
         * left margin
         */
        private Float leftMargin;

        /**
         * right margin
         */
        private Float rightMargin;

        /**
         * space after
         */
        private Float spaceAfter;

        /**
         * space before
         */
        private Float spaceBefore;

        /**
         * link to start
         */
        private int start;

        /**
         * tab interval
         */
        private RoundingTabStop tabInterval;

        /**
         * links to tab stops collection
         */
        private Collection<RoundingTabStop> tabStops = new ArrayList<RoundingTabStop>();

        /**
         * indent size
         */
        private Float textIndent;

        /**
         * Constructor
         *
         * @param start start location in document
         * @param end   end location in document
         */
        Paragraph(final int start, final int end) {
            setEnd(end);
            setStart(start);
        }

        /**
         * method to convert the float value to a stripped QTI style format where it is <b>###.###</b>
         *
         * @param floatValue the float to convert
         * @return the string
         */
        private static String convertToQTIValue(final float floatValue) {
            return makeBigDecimal(floatValue).toPlainString();
        }

        public Integer getAlign() {
            return align;
        }

        /**
         * get the contents
         *
         * @return contents
         */
        public List<Content> getContents() {
            return contents;
        }

        /**
         * get the end location
         *
         * @return the end
         */
        public int getEnd() {
            return end;
        }

        /**
         * getter for leftMargin property
         *
         * @return leftMargin - may be null
         */
        public Float getLeftMargin() {
            return leftMargin;
        }

        /**
         * getter for rightMargin property
         *
         * @return rightMargin - may be null
         */
        public Float getRightMargin() {
            return rightMargin;
        }

        /**
         * getter for spaceAfter property
         *
         * @return spaceAfter - may be null
         */
        public Float getSpaceAfter() {
            return spaceAfter;
        }

        /**
         * getter for spaceBefore property
         *
         * @return spaceBefore - may be null
         */
        public Float getSpaceBefore() {
            return spaceBefore;
        }

        /**
         * get the start location
         *
         * @return start
         */
        public int getStart() {
            return start;
        }

        /**
         * getter for interval
         *
         * @return interval
         */
        public RoundingTabStop getTabInterval() {
            return tabInterval;
        }

        /**
         * getter for TabStops
         *
         * @return TabStops
         */
        public Collection<RoundingTabStop> getTabStops() {
            return tabStops;
        }

        /**
         * getter for textIndent property
         *
         * @return textIndent - may be null
         */
        public Float getTextIndent() {
            return textIndent;
        }

        /**
         * scan the content and merge adjacent contents that have the same style
         */
        public void optimizeContent() {
            int i = 0;
            while (i < contents.size() - 1) {
                final Content first = contents.get(i);
                final Content second = contents.get(i + 1);
                if (first.sameStyle(second)) {
                    // merge them
                    first.setText(first.getText() + second.getText());
                    first.setEnd(second.getEnd());
                    // remove(Object) drops the first equal content; Content defines hashCode but
                    // not equals, so this removes the same object.
                    contents.remove(second);
                    optimizeContent();
                    break;
                } else {
                    i++;
                }
            }
        }

        public void setAlign(final Integer align) {
            this.align = align;
        }

        /**
         * set the end position
         *
         * @param end the end
         */
        public void setEnd(final int end) {
            this.end = end;
        }

        /**
         * setter for leftMargin property
         *
         * @param leftMargin - may be null
         */
        public void setLeftMargin(final Float leftMargin) {
            this.leftMargin = leftMargin;
        }

        /**
         * setter for rightMargin property
         *
         * @param rightMargin - may be null
         */
        public void setRightMargin(final Float rightMargin) {
            this.rightMargin = rightMargin;
        }

        /**
         * setter for spaceAfter property
         *
         * @param spaceAfter - may be null
         */
        public void setSpaceAfter(final Float spaceAfter) {
            this.spaceAfter = spaceAfter;
        }

        /**
         * setter for spaceBefore property
         *
         * @param spaceBefore - may be null
         */
        public void setSpaceBefore(final Float spaceBefore) {
            this.spaceBefore = spaceBefore;
        }

        /**
         * set the start position
         *
         * @param start the start
         */
        public void setStart(final int start) {
            this.start = start;
        }

        /**
         * set the tab interval
         *
         * @param tabInterval the tab interval
         */
        public void setTabInterval(final RoundingTabStop tabInterval) {
            this.tabInterval = tabInterval;
        }

        /**
         * set the value of tabStops
         *
         * @param tabStops the value
         */
        public void setTabStops(final Collection<RoundingTabStop> tabStops) {
            this.tabStops = tabStops;
        }

        /**
         * setter for textIndent property
         *
         * @param textIndent - may be null
         */
        public void setTextIndent(final Float textIndent) {
            this.textIndent = textIndent;
        }

        /**
         * convert the paragraph into the XML form
         *
         * @return the XML as a string
         */
        private String toXML() {
            try {
                final Document doc = XMLUtil.stringToDocument("<p/>", false);

                optimizeContent();

                // A paragraph with no contents, or only a line break, is written as an empty p
                // with no attributes.
                if (getContents().isEmpty()) {
                    // an empty paragraph
                    return "<p/>";
                }
                if (getContents().size() == 1 && "\n".equals(getContents().get(0).getText())) {
                    // a paragraph holding only a new line
                    return "<p/>";
                }

                final StringBuilder styleAttribute = new StringBuilder();
                if (getAlign() != null) {
                    doc.getDocumentElement().setAttribute("align", PARAGRAPH_ALIGNMENT.get(getAlign()));
                }

                // Always written so spaces and tabs in the text are kept.
                styleAttribute.append("white-space: pre-wrap; ");

                if (getTextIndent() != null && getTextIndent() != 0) {
                    // Indents and margins are held in 96-per-inch units and written as points.
                    // Example: 48 becomes 48 * 72 / 96 = 36, written "36pt".
                    styleAttribute.append("text-indent: ").append(convertToQTIValue(getTextIndent() * 72 / 96)).append("pt; ");
                }
                if (getLeftMargin() != null && getLeftMargin() != 0) {
                    styleAttribute.append("margin-left: ").append(convertToQTIValue(getLeftMargin() * 72 / 96)).append("pt; ");
                }
                if (getRightMargin() != null && getRightMargin() != 0) {
                    styleAttribute.append("margin-right: ").append(convertToQTIValue(getRightMargin() * 72 / 96)).append("pt; ");
                }

                // Space before and after is written as is, without the unit scaling used for
                // margins.
                if (getSpaceBefore() != null && getSpaceBefore() != 0) {
                    styleAttribute.append("margin-top: ").append(convertToQTIValue(getSpaceBefore())).append("pt; ");
                }
                if (getSpaceAfter() != null && getSpaceAfter() != 0) {
                    styleAttribute.append("margin-bottom: ").append(convertToQTIValue(getSpaceAfter())).append("pt; ");
                }
                doc.getDocumentElement().setAttribute("style", styleAttribute.toString());
                // Explicit tab stops take precedence; the interval is written only when there are
                // none.
                if (!getTabStops().isEmpty()) {
                    final StringBuilder tabStopAttribute = new StringBuilder();

                    final List<String> locations = new ArrayList<String>();
                    final List<String> alignment = new ArrayList<String>();
                    final List<String> leader = new ArrayList<String>();

                    for (final RoundingTabStop tabStop : getTabStops()) {
                        // Tab positions are written in inches at the current screen resolution.
                        // Example: 96 on a 96-DPI screen gives "1".
                        locations.add(convertToQTIValue(dotsToInches(tabStop.getSourceValue())));
                        alignment.add(TAB_ALIGNMENT.get(tabStop.getAlignment()));
                        leader.add(TAB_LEADER.get(tabStop.getLeader()));
                    }

                    tabStopAttribute.append("tabset: ").append(StringUtil.toListString(locations, ", ")).append("; ");
                    tabStopAttribute.append("alignment: ").append(StringUtil.toListString(alignment, ", ")).append("; ");
                    tabStopAttribute.append("leader: ").append(StringUtil.toListString(leader, ", "));

                    doc.getDocumentElement().setAttribute("tab_stops", tabStopAttribute.toString());
                } else if (getTabInterval() != null) {
                    final StringBuilder tabIntervalAttribute = new StringBuilder();

                    final List<String> locations = new ArrayList<String>();
                    final List<String> alignment = new ArrayList<String>();
                    final List<String> leader = new ArrayList<String>();

                    locations.add(convertToQTIValue(dotsToInches(getTabInterval().getSourceValue())));
                    alignment.add(TAB_ALIGNMENT.get(getTabInterval().getAlignment()));
                    leader.add(TAB_LEADER.get(getTabInterval().getLeader()));

                    tabIntervalAttribute.append("interval: ").append(StringUtil.toListString(locations, ", ")).append("; ");
                    tabIntervalAttribute.append("alignment: ").append(StringUtil.toListString(alignment, ", ")).append("; ");
                    tabIntervalAttribute.append("leader: ").append(StringUtil.toListString(leader, ", "));

                    doc.getDocumentElement().setAttribute("tab_stops", tabIntervalAttribute.toString());
                }

                for (final Content content : getContents()) {
                    content.toXML(doc.getDocumentElement());
                }

                // now that everything is added, combine adjacent elements that have the same tag and attributes.
                final DepthFirstXMLNodeDispatcher dispatcher = new DepthFirstXMLNodeDispatcher();
                // Adjacent elements with the same tag and attributes are merged after all contents
                // are written, so contents split by the document come out as one element.
                dispatcher.dispatch(doc.getDocumentElement(), new CombineParentTagVisitor(Arrays.asList("span", "b", "i", "u", "sub", "sup", "strike")));

                // now stringify the doc
                final Writer stringWriter = new StringWriter();
                TRANSFORMER.transform(new DOMSource(doc), new StreamResult(stringWriter));
                return stringWriter.toString();
            } catch (final Exception ex) {
                throw new RuntimeException("Failed to create XML", ex);
            }
        }
    }

    /**
     * class for custom tab stop that rounds to the nearest value
     *
     * @see TabStop
     */
    public static final class RoundingTabStop extends TabStop {
        private final float sourceValue;

        /**
         * constructor
         *
         * @param sourceValue the input position value
         * @param alignment   the alignment as specified as ALIGN_XXX
         * @param leader      the leader as specified as LEAD_XXX
         */
        public RoundingTabStop(final float sourceValue, final int alignment, final int leader) {
            super((int) (sourceValue + 0.5), alignment, leader);
            this.sourceValue = sourceValue;
        }

        /**
         * getter for sourceValue property
         *
         * @return sourceValue
         */
        public float getSourceValue() {
            return sourceValue;
        }
    }

    /**
     * Visitor implementation that collects the paragraphs and contents of a styled document
     */
    @SuppressWarnings("unused")
    private static class StyledDocumentVisitor implements Visitor<TreeNode> {
        private Content currentContent;
        private Paragraph currentParagraph;

        private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
        private final StyledDocument styledDocument;

        /**
         * constructor
         *
         * @param styledDocument the document
         */
        private StyledDocumentVisitor(final StyledDocument styledDocument) {
            this.styledDocument = styledDocument;
        }

        public boolean enter(final TreeNode node) {
            if (node instanceof TextElementTreeNode) {
                final TextElementTreeNode textElementTreeNode = (TextElementTreeNode) node;
                final Element element = textElementTreeNode.getElement();
                if ("paragraph".equals(element.getName())) {
                    final Paragraph paragraph = new Paragraph(element.getStartOffset(), element.getEndOffset());
                    paragraphs.add(paragraph);
                    currentParagraph = paragraph;
                }
                if ("content".equals(element.getName()) || "icon".equals(element.getName()) || "component".equals(element.getName())) {
                    // this is a chunk of text, bounded by another paragraph
                    final Content content = new Content(element.getStartOffset(), element.getEndOffset());
                    try {
                        if ("content".equals(element.getName())) {
                            content.setText(styledDocument.getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset()));
                        } else {
                            // Icons and components occupy one placeholder character in the
                            // document; their content has no text so the placeholder never reaches
                            // the XML.
                            content.setText("");
                        }
                    } catch (final BadLocationException ex) {
                        throw new RuntimeException("Failed to parse content text " + node, ex);
                    }
                    currentParagraph.getContents().add(content);
                    currentContent = content;
                }
            }
            if (node instanceof TextElementTreeNode.CustomConstantNode) {
                final TextElementTreeNode.CustomConstantNode customConstantNode = (TextElementTreeNode.CustomConstantNode) node;

                if (STYLE_CONSTANT_DYNAMIC.equals(customConstantNode.getKey())) {
                    currentContent.setDynamic(true);
                }
                if (STYLE_CONSTANT_NAMED_BLOCK.equals(customConstantNode.getKey())) {
                    currentContent.setSpanName(customConstantNode.getValue().toString());
                }
            }
            if (node instanceof TextElementTreeNode.StyleConstantNode) {
                final TextElementTreeNode.StyleConstantNode styleConstantNode = (TextElementTreeNode.StyleConstantNode) node;

                if (StyleConstants.Superscript.equals(styleConstantNode.getKey())) {
                    currentContent.setSup((Boolean) styleConstantNode.getValue());
                }
                if (StyleConstants.Subscript.equals(styleConstantNode.getKey())) {
                    currentContent.setSub((Boolean) styleConstantNode.getValue());
                }
                if (StyleConstants.Bold.equals(styleConstantNode.getKey())) {
                    currentContent.setBold((Boolean) styleConstantNode.getValue());
                }
                if (StyleConstants.Italic.equals(styleConstantNode.getKey())) {
                    currentContent.setItalic((Boolean) styleConstantNode.getValue());
                }
                if (StyleConstants.Underline.equals(styleConstantNode.getKey())) {
                    currentContent.setUnderline((Boolean) styleConstantNode.getValue());
                }
                if (StyleConstants.StrikeThrough.equals(styleConstantNode.getKey())) {
                    currentContent.setStrike((Boolean) styleConstantNode.getValue());
                }
                if (StyleConstants.Family.equals(styleConstantNode.getKey())) {
                    currentContent.setFontFace((String) styleConstantNode.getValue());
                }
                if (StyleConstants.Foreground.equals(styleConstantNode.getKey())) {
                    currentContent.setFontColor((Color) styleConstantNode.getValue());
                }
                if (StyleConstants.Background.equals(styleConstantNode.getKey())) {
                    currentContent.setBackColor((Color) styleConstantNode.getValue());
                }
                if (StyleConstants.Size.equals(styleConstantNode.getKey())) {
                    currentContent.setFontSize((Integer) styleConstantNode.getValue());
                }
                if (StyleConstants.IconAttribute.equals(styleConstantNode.getKey())) {
                    final TextEmbeddedImage image = new TextEmbeddedImage();
                    image.setImageIcon((ImageIcon) styleConstantNode.getValue());
                    // The icon's type and alignment come from the parent element's style name,
                    // "type:align:n".
                    final String name = (String) ((TextElementTreeNode) styleConstantNode.getParent()).getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
                    final String[] parts = name.split(":");

                    // the style name holds the type and the alignment of the image
                    image.setType(parts[0]);
                    image.setAlign(parts[1]);
                    currentContent.getImages().add(image);
                }
                if (StyleConstants.ComponentAttribute.equals(styleConstantNode.getKey())) {
                    final ComponentReference ref = (ComponentReference) styleConstantNode.getValue();
                    currentContent.getComponentReferences().add(ref);
                }

                // PARAGRAPH ATTRIBUTES
                if (StyleConstants.Alignment.equals(styleConstantNode.getKey())) {
                    currentParagraph.setAlign((Integer) styleConstantNode.getValue());
                }
                if (StyleConstants.LeftIndent.equals(styleConstantNode.getKey())) {
                    currentParagraph.setLeftMargin((Float) styleConstantNode.getValue());
                }
                if (StyleConstants.RightIndent.equals(styleConstantNode.getKey())) {
                    currentParagraph.setRightMargin((Float) styleConstantNode.getValue());
                }
                if (StyleConstants.FirstLineIndent.equals(styleConstantNode.getKey())) {
                    currentParagraph.setTextIndent((Float) styleConstantNode.getValue());
                }
                if (StyleConstants.SpaceAbove.equals(styleConstantNode.getKey())) {
                    currentParagraph.setSpaceBefore((Float) styleConstantNode.getValue());
                }
                if (StyleConstants.SpaceBelow.equals(styleConstantNode.getKey())) {
                    currentParagraph.setSpaceAfter((Float) styleConstantNode.getValue());
                }
                if (StyleConstants.TabSet.equals(styleConstantNode.getKey())) {
                    final TabSet tabSet = (TabSet) styleConstantNode.getValue();

                    if (tabSet instanceof IntervalicTabSet) {
                        final IntervalicTabSet interval = (IntervalicTabSet) tabSet;
                        currentParagraph.setTabInterval(new RoundingTabStop(interval.getInterval(), interval.getAlignment(), interval.getLeader()));
                    } else {
                        // Explicit stops replace any earlier ones; each must be a RoundingTabStop,
                        // as created by this util.
                        currentParagraph.getTabStops().clear();
                        for (int i = 0; i < tabSet.getTabCount(); i++) {
                            currentParagraph.getTabStops().add((RoundingTabStop) tabSet.getTab(i));
                        }
                    }
                }
            }
            return true;
        }

        public boolean leave(final TreeNode node) {
            return true;
        }
    }

    /**
     * Data representation of the embedded image
     * <p>
     * This is not immutable.
     */
    public static final class TextEmbeddedImage {
        /**
         * alignment of the image
         */
        private String align;

        /**
         * image
         */
        private ImageIcon imageIcon;

        /**
         * reference ID, must be mutually exclusive with an imageIcon property
         */
        private String ref;

        /**
         * type
         */
        private String type;

        /**
         * getter for the image alignment - "top" | "bottom" | "center"
         *
         * @return the align
         */
        public String getAlign() {
            return align;
        }

        /**
         * getter for the image
         *
         * @return the imageIcon
         */
        public ImageIcon getImageIcon() {
            return imageIcon;
        }

        /**
         * getter for ref property
         *
         * @return the ref value
         */
        public String getRef() {
            return ref;
        }

        /**
         * getter for the mime type
         *
         * @return the type
         */
        public String getType() {
            return type;
        }

        /**
         * setter for the image alignment - "top" | "bottom" | "center"
         *
         * @param align the align
         */
        public void setAlign(final String align) {
            this.align = align;
        }

        /**
         * setter for the image
         *
         * @param imageIcon the imageIcon
         */
        public void setImageIcon(final ImageIcon imageIcon) {
            this.imageIcon = imageIcon;
        }

        /**
         * setter for the reference identifier
         *
         * @param ref reference identifier
         */
        public void setRef(final String ref) {
            this.ref = ref;
        }

        /**
         * setter for the mime type
         *
         * @param type the type
         */
        public void setType(final String type) {
            this.type = type;
        }
    }

    /**
     * This is a java object that encapsulates the max ascent, max descent, and total width
     * of the text rendered in the line
     */
    public static class TextLineAttributes {
        private int alignment;
        private int ascent;
        private int descent;
        private int width;

        /**
         * constructor
         *
         * @param ascent    the max ascent
         * @param descent   the max descent
         * @param width     the max width
         * @param alignment the alignment
         */
        public TextLineAttributes(final int ascent, final int descent, final int width, final int alignment) {
            this.ascent = ascent;
            this.descent = descent;
            this.width = width;
            this.alignment = alignment;
        }

        /**
         * getter for the alignment.  Corresponds to StyleConstants alignment constants
         *
         * @return the alignment
         * @see javax.swing.text.StyleConstants#ALIGN_LEFT
         * @see javax.swing.text.StyleConstants#ALIGN_CENTER
         * @see javax.swing.text.StyleConstants#ALIGN_RIGHT
         * @see javax.swing.text.StyleConstants#ALIGN_JUSTIFIED
         */
        public int getAlignment() {
            return alignment;
        }

        /**
         * get the ascent of the line - this is a relative position
         *
         * @return the max ascent
         */
        public int getAscent() {
            return ascent;
        }

        /**
         * get the descent below the line -  this is a relative position
         *
         * @return the max descent
         */
        public int getDescent() {
            return descent;
        }

        /**
         * get the total height
         *
         * @return the height, which is the descent plus the ascent
         */
        public int getHeight() {
            return getAscent() + getDescent();
        }

        /**
         * get the width
         *
         * @return the max width
         */
        public int getWidth() {
            return width;
        }

        /**
         * set the alignment
         *
         * @param alignment the alignment constant
         * @see javax.swing.text.StyleConstants#ALIGN_LEFT
         * @see javax.swing.text.StyleConstants#ALIGN_CENTER
         * @see javax.swing.text.StyleConstants#ALIGN_RIGHT
         * @see javax.swing.text.StyleConstants#ALIGN_JUSTIFIED
         */
        public void setAlignment(final int alignment) {
            this.alignment = alignment;
        }

        /**
         * set the ascent
         *
         * @param ascent the max ascent
         */
        public void setAscent(final int ascent) {
            this.ascent = ascent;
        }

        /**
         * set the descent
         *
         * @param descent the max descent
         */
        public void setDescent(final int descent) {
            this.descent = descent;
        }

        /**
         * set the width
         *
         * @param width the width
         */
        public void setWidth(final int width) {
            this.width = width;
        }
    }

    // Merges neighbouring elements with the same name and attributes among the given names.
    private static final class CombineParentTagVisitor implements Visitor<Node> {
        private final Collection<String> elementNames;

        /**
         * constructor
         *
         * @param elementNames the element names
         */
        private CombineParentTagVisitor(final Collection<String> elementNames) {
            this.elementNames = elementNames;
        }

        public boolean enter(final Node node) {
            optimize(node);
            return true;
        }

        /**
         * combine adjacent child elements that have the same name and attributes by moving the
         * first child of the second element into the first element.
         *
         * @param node the node
         */
        public void optimize(final Node node) {
            final NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength() - 1; i++) {
                final Node node1 = list.item(i);
                if (elementNames.contains(node1.getNodeName())) {
                    // a sub-organizing element - merge them (if the attributes are the same).
                    final Node node2 = list.item(i + 1);
                    if (elementNames.contains(node2.getNodeName())) {
                        // determine if the attributes are the same - if so then combine them
                        if (attributesMatch(node1, node2)) {
                            // found a match that needs to be merged.
                            // need to lift the children up from node2 and insert into the end of node 1
                            node.removeChild(node2);
                            if (node2.hasChildNodes()) {
                                final Node child = node2.getChildNodes().item(0);
                                node2.removeChild(child);
                                node1.appendChild(child);
                                optimize(node);
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * determine if all of the attributes match
         *
         * @param node1 node 1 to compare
         * @param node2 node 2 to copare
         * @return true iff they match exactly
         */
        private static boolean attributesMatch(final Node node1, final Node node2) {
            final org.w3c.dom.Element element1 = (org.w3c.dom.Element) node1;
            final org.w3c.dom.Element element2 = (org.w3c.dom.Element) node2;
            boolean match = true;
            final NamedNodeMap attributes1 = element1.getAttributes();
            final NamedNodeMap attributes2 = element2.getAttributes();
            if (node1.getNodeName().equals(node2.getNodeName())) {
                if (attributes1.getLength() == attributes2.getLength()) {
                    for (int j = 0; j < attributes1.getLength(); j++) {
                        final Node attr = attributes1.item(j);
                        final String val1 = element1.getAttribute(attr.getNodeName());
                        final String val2 = element2.getAttribute(attr.getNodeName());
                        // getAttribute returns an empty string for a missing attribute, so an
                        // attribute missing from one side only matches when the other side's value
                        // is also empty.
                        if (val1 == null || val2 == null || !val1.equals(val2)) {
                            match = false;
                            break;
                        }
                    }
                } else {
                    // not a match - different number of attributes
                    match = false;
                }
            } else {
                // node names are different.
                match = false;
            }
            return match;
        }

        public boolean leave(final Node node) {
            return true;
        }
    }

    public static final class BlankWindow extends JWindow {
        private final Graphics2D offscreenGraphics;
        private final String message;
        private Graphics screenGraphics;

        /**
         * constructor
         *
         * @param width   the default width of the window
         * @param height  the default height of the window
         * @param message the message to display at the center of the window
         */
        public BlankWindow(final int width, final int height, final String message) {
            final Image image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            setForeground(Color.BLACK);
            setBackground(Color.WHITE);
            offscreenGraphics = (Graphics2D) image.getGraphics();
            final Map<Object, Object> renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            renderHints.put(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            offscreenGraphics.setRenderingHints(renderHints);
            offscreenGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            offscreenGraphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            this.message = message;
        }

        /**
         * internal method for painting the message at the center of the window
         */
        private void drawMessage(final Graphics g) {
            // When asked to draw on the off-screen graphics, the message goes to the screen
            // graphics saved by the last getGraphics call.
            final Graphics targetGraphics = (g.equals(offscreenGraphics) ? screenGraphics : g);
            final Rectangle2D bounds = g.getFont().getStringBounds(message,
                    ((Graphics2D) targetGraphics).getFontRenderContext());

            final int x = getWidth() / 2 - ((int) bounds.getWidth()) / 2;
            final int y = getHeight() / 2 - ((int) bounds.getHeight()) / 2;
            targetGraphics.setColor(Color.BLACK);
            targetGraphics.drawString(message, x, y);
        }

        @Override
        public Graphics getGraphics() {
            screenGraphics = super.getGraphics();
            final Map<Object, Object> renderHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            renderHints.put(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            offscreenGraphics.setRenderingHints(renderHints);
            offscreenGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            offscreenGraphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            return offscreenGraphics;
        }

        public void paint(final Graphics g) {
            super.paint(offscreenGraphics);
            drawMessage(g);
        }

        public void paintAll(final Graphics g) {
            super.paintAll(offscreenGraphics);
        }

        public void paintComponents(final Graphics g) {
            super.paintComponents(offscreenGraphics);
        }

        public void printAll(final Graphics g) {
            super.printAll(offscreenGraphics);
        }

        public void update(final Graphics g) {
            super.update(offscreenGraphics);
            drawMessage(g);
        }
    }

    /**
     * internal representation for a delivery of a rendered TextImage
     */
    public interface TextImage {
        /**
         * getter for ascent
         *
         * @return ascent
         */
        int getAscent();

        /**
         * getter for descent
         *
         * @return descent
         */
        int getDescent();

        /**
         * getter for image
         *
         * @return image
         */
        Image getImage();

        /**
         * getter for width
         *
         * @return width
         */
        int getWidth();
    }

    /**
     * interface declaration for rendering a component to a text image
     */
    public interface ComponentImageProvider {
        /**
         * render a component reference to a text image
         *
         * @param componentReference the ref
         * @return the text image
         */
        TextImage getImage(final ComponentReference componentReference);
    }
}
