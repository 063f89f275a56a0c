/*
 * Walks a DOM tree of styled-text XML and builds a list of Paragraph objects, each holding Content
 * runs with formatting and character offsets. The walker calls enter and leave around each node;
 * enter starts paragraphs on "p" and "matbreak", opens a Content run when an inline element or
 * text node appears, and dispatches to per-tag handlers held in three maps, while leave lets those
 * handlers undo their state. Open inline styles are stored both on the current run and in boolean
 * fields, so newContent can copy them into later runs; fonts come from the mattext global font,
 * overridden by the innermost font element. The state handling assumes that leave for an element
 * follows the enter calls of its children, and results are read through getParagraphs and
 * getCurrentGlobalFont afterwards.
 */
package com.dorlera.exam.module.core.util;

import static com.dorlera.exam.module.core.util.StyledTextUtils.inchesToDots;
import static com.dorlera.exam.module.core.util.StyledTextUtils.reverseMap;

import com.dorlera.dispatch.Visitor;
import com.dorlera.exam.module.core.util.StyledTextUtils.Content;
import com.dorlera.exam.module.core.util.StyledTextUtils.FontSetting;
import com.dorlera.exam.module.core.util.StyledTextUtils.Paragraph;
import com.dorlera.exam.module.core.util.StyledTextUtils.RoundingTabStop;
import com.dorlera.exam.module.core.util.StyledTextUtils.TextEmbeddedImage;
import com.dorlera.security.Base64InputStream;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An instance keeps state between calls, so it serves one tree: reusing it appends to the same
 * paragraph list and continues counting from the last location.
 */
class StyledXMLVisitor implements Visitor<Node> {

	private static final String QTI_TEXT = "qti_text";
	/**
	 * Running character offset: it starts at the constructor value, advances by the length of each
	 * text node inside a paragraph, and is recorded as the start of each new paragraph.
	 */
	private int location;
	private final Map<String, StyledNodeHandler<Content>> contentHandlerMap = new HashMap<String, StyledNodeHandler<Content>>();
	private final Map<String, StyledNodeHandler<Paragraph>> paragraphHandlerMap = new HashMap<String, StyledNodeHandler<Paragraph>>();
	private final Map<String, StyledNodeHandler<FontSetting>> globalFontHandlerMap = new HashMap<String, StyledNodeHandler<FontSetting>>();
	private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
	private final FontHandler fontHandler;
	/**
	 * True from a "p" enter until its leave; text seen while false is ignored, inline elements
	 * seen while false throw, and matbreak sets it false.
	 */
	private boolean inParagraph;
	private final FontSetting currentGlobalFont = new FontSetting();

	private Content currentContent;
	private Paragraph currentParagraph;

	/**
	 * These flags mirror the currently open inline tags so that runs created later inside the same
	 * tag inherit them; they are all cleared when a paragraph ends.
	 */
	private boolean bold;
	private boolean dynamic;
	private boolean italic;
	private boolean superScript;
	private boolean subScript;
	private boolean strike;
	private boolean underline;
	private String spanName;
	/**
	 * True when an inline element has opened a run that has not yet received text, so the next
	 * element or text node reuses that run. For <b><i>x</i></b>, b creates the run and sets bold,
	 * i adds italic to the same run, and "x" fills it, giving one run rather than three.
	 */
	private boolean elementNoContent;

	/**
	 * Registers handlers by tag name: "p" goes in the paragraph map, "mattext" in the global font
	 * map, and every other tag in the content map; fontHandler is also kept in a field because
	 * newContent reads its stack.
	 */
	StyledXMLVisitor(int location) {
		this.location = location;
		paragraphHandlerMap.put("p", new ParagraphHandler());
		fontHandler = new FontHandler();
		contentHandlerMap.put("font", fontHandler);
		globalFontHandlerMap.put("mattext", new GlobalFontHandler());
		contentHandlerMap.put("b", new BoldHandler());
		contentHandlerMap.put("dyn", new DynamicHandler());
		contentHandlerMap.put("img", new ImageHandler());
		contentHandlerMap.put("component", new ComponentHandler());
		contentHandlerMap.put("span", new SpanHandler());
		contentHandlerMap.put("i", new ItalicHandler());
		contentHandlerMap.put("u", new UnderlineHandler());
		contentHandlerMap.put("sup", new SuperScriptHandler());
		contentHandlerMap.put("sub", new SubScriptHandler());
		contentHandlerMap.put("strike", new StrikeHandler());
		contentHandlerMap.put(QTI_TEXT, new DummyHandler());
	}

	public boolean enter(Node node) {
		if (node instanceof Element && "p".equals(node.getNodeName())) {
			// A new paragraph starts at the current offset, so paragraph positions continue from
			// the previous paragraph's text.
			currentParagraph = new Paragraph(location, 0);

			inParagraph = true;
			elementNoContent = false;
			paragraphs.add(currentParagraph);
			StyledNodeHandler<Paragraph> handler = this.paragraphHandlerMap
					.get(node.getNodeName());
			if (handler != null) {
				handler.enter((Element) node, currentParagraph);
			} else {
				throw new IllegalArgumentException(
						"unsupported XML element type in styled text"
								+ node.getNodeName());
			}
		} else if (node instanceof Element
				&& "mattext".equals(node.getNodeName())) {
			StyledNodeHandler<FontSetting> handler = this.globalFontHandlerMap
					.get(node.getNodeName());
			if (handler != null) {
				handler.enter((Element) node, currentGlobalFont);
			} else {
				throw new IllegalArgumentException(
						"unsupported XML element type in styled text"
								+ node.getNodeName());
			}
		} else if (node instanceof Element
				&& "matbreak".equals(node.getNodeName())) {
			// A matbreak becomes its own paragraph holding one empty run, and inParagraph goes
			// false, so text after it is dropped until the next "p".
			currentParagraph = new Paragraph(location, 0);
			currentContent = newContent();
			currentParagraph.getContents().add(currentContent);
			inParagraph = false;
			paragraphs.add(currentParagraph);
		} else if (node instanceof Element
				&& QTI_TEXT.equals(node.getNodeName())) {
			// qti_text is only a wrapper: it returns before any handler, empty-run or paragraph
			// logic runs.
			return true;
		} else if (node instanceof Element) {
			StyledNodeHandler<Content> handler = contentHandlerMap.get(node
					.getNodeName());
			// An unknown tag, or a known inline tag outside a paragraph, stops the walk with an
			// exception.
			if (handler != null && inParagraph) {
				if (!elementNoContent) {
					currentContent = newContent();
					currentParagraph.getContents().add(currentContent);
					elementNoContent = true;
				}
				handler.enter((Element) node, currentContent);
			} else {
				throw new IllegalArgumentException(
						"unsupported XML element type in styled text "
								+ node.getNodeName());
			}
		} else if (node instanceof CharacterData && inParagraph) {
			if (!elementNoContent) {
				currentContent = newContent();
				currentParagraph.getContents().add(currentContent);
			}
			elementNoContent = false;
			currentContent.setText(((CharacterData) node).getData());
			// Offsets are half-open: with location 10 and text "hello", the run spans 10 to 15 and
			// location becomes 15.
			currentContent.setStart(location);
			currentContent.setEnd(location + currentContent.getText().length());
			location = currentContent.getEnd();
		}
		return true;
	}

	/**
	 * DOM getAttribute returns an empty string when the attribute is absent, so blank or
	 * whitespace-only values are turned into null and callers only test for null.
	 */
	private static String getAttribute(Element element, String name) {
		String value = element.getAttribute(name);
		if (value != null && value.trim().length() == 0)
			value = null;
		return value;
	}

	/**
	 * Returns the shared instance that GlobalFontHandler fills and clears, not a snapshot.
	 */
	public FontSetting getCurrentGlobalFont() {
		return currentGlobalFont;
	}

	public List<Paragraph> getParagraphs() {
		return paragraphs;
	}

	public boolean leave(Node node) {
		// Clearing the flags at the end of a paragraph keeps open styles from carrying into the
		// next paragraph's runs.
		if (node instanceof Element && "p".equals(node.getNodeName())) {
			inParagraph = false;
			bold = false;
			dynamic = false;
			italic = false;
			underline = false;
			superScript = false;
			subScript = false;
			strike = false;
			spanName = null;
		}
		// The same tag name is looked up in all three maps. A content handler's leave receives the
		// latest run, which may not be the run its enter received.
		if (node instanceof Element) {
			StyledNodeHandler<Content> handler = this.contentHandlerMap
					.get(node.getNodeName());
			if (handler != null) {
				handler.leave((Element) node, currentContent);
			}
			StyledNodeHandler<Paragraph> paragraphHandler = paragraphHandlerMap
					.get(node.getNodeName());
			if (paragraphHandler != null) {
				paragraphHandler.leave((Element) node, currentParagraph);
			}
			StyledNodeHandler<FontSetting> globalFontHandler = globalFontHandlerMap
					.get(node.getNodeName());
			if (globalFontHandler != null) {
				globalFontHandler.leave((Element) node, currentGlobalFont);
			}
		}
		return true;
	}

	/**
	 * The target type differs by map: a Content run, a Paragraph, or the global FontSetting.
	 */
	private interface StyledNodeHandler<T> {
		void enter(Element element, T target);

		void leave(Element element, T target);
	}

	/**
	 * Sets bold on the current run and in the field; leave clears only the field, so runs already
	 * created keep their flag.
	 */
	private final class BoldHandler implements StyledNodeHandler<Content> {
		public void enter(Element element, Content target) {
			target.setBold(true);
			bold = true;
		}

		public void leave(Element element, Content target) {
			bold = false;
		}
	}

	private final class ItalicHandler implements StyledNodeHandler<Content> {
		public void enter(Element element, Content target) {
			target.setItalic(true);
			italic = true;
		}

		public void leave(Element element, Content target) {
			italic = false;
		}
	}

	/**
	 * Reads id through the DOM directly rather than the blank-to-null helper. Only one span name
	 * is tracked, and leave clears it instead of restoring an enclosing span's name.
	 */
	private final class SpanHandler implements StyledNodeHandler<Content> {
		public void enter(Element element, Content target) {
			String id = element.getAttribute("id");
			target.setSpanName(id);
			spanName = id;
		}

		public void leave(Element element, Content target) {
			spanName = null;
		}
	}

	private final class UnderlineHandler implements StyledNodeHandler<Content> {
		public void enter(Element element, Content target) {
			target.setUnderline(true);
			underline = true;
		}

		public void leave(Element element, Content target) {
			underline = false;
		}
	}

	private final class StrikeHandler implements StyledNodeHandler<Content> {
		public void enter(Element element, Content target) {
			target.setStrike(true);
			strike = true;
		}

		public void leave(Element element, Content target) {
			strike = false;
		}
	}

	private final class SuperScriptHandler implements StyledNodeHandler<Content> {
		public void enter(Element element, Content target) {
			target.setSup(true);
			superScript = true;
		}

		public void leave(Element element, Content target) {
			superScript = false;
		}
	}

	private final class SubScriptHandler implements StyledNodeHandler<Content> {
		public void enter(Element element, Content target) {
			target.setSub(true);
			subScript = true;
		}

		public void leave(Element element, Content target) {
			subScript = false;
		}
	}

	private final class DynamicHandler implements StyledNodeHandler<Content> {
		public void enter(Element element, Content target) {
			target.setDynamic(true);
			dynamic = true;
		}

		public void leave(Element element, Content target) {
			dynamic = false;
		}
	}

	/**
	 * Keeps a stack of font settings, one per open font element, whose top is the innermost font
	 * that newContent applies.
	 */
	private static final class FontHandler implements
			StyledNodeHandler<Content> {

		private final List<StyledTextUtils.FontSetting> fontStack = new ArrayList<FontSetting>();

		/**
		 * Each enter pushes exactly one entry, even when the element has no attributes, so every
		 * pop in leave stays paired. A color such as "#FF0000" has its '#' removed and is parsed
		 * as hex into 0xFF0000; a non-numeric size or color throws NumberFormatException.
		 */
		public void enter(Element element, Content target) {
			FontSetting setting = new FontSetting();
			if (getAttribute(element, "face") != null) {
				target.setFontFace(getAttribute(element, "face"));
				setting.setFontFace(getAttribute(element, "face"));
			}
			if (getAttribute(element, "size") != null) {
				target.setFontSize(Integer.parseInt(getAttribute(element,
						"size")));
				setting.setFontSize(Integer.parseInt(getAttribute(element,
						"size")));
			}
			if (getAttribute(element, "color") != null) {
				String color = getAttribute(element, "color");
				if (color.startsWith("#")) {
					color = color.substring(1);
				}
				target.setFontColor(new Color(Integer.parseInt(color, 16)));
				setting.setFontColor(new Color(Integer.parseInt(color, 16)));
			}
			if (getAttribute(element, "bgcolor") != null) {
				String color = getAttribute(element, "bgcolor");
				if (color.startsWith("#")) {
					color = color.substring(1);
				}
				target.setBackColor(new Color(Integer.parseInt(color, 16)));
				setting.setBackColor(new Color(Integer.parseInt(color, 16)));
			}
			fontStack.add(setting);
		}

		/**
		 * Returns null when no font element is open.
		 */
		public FontSetting getCurrentSetting() {
			return fontStack.isEmpty() ? null : fontStack.get(fontStack.size()
					- 1);
		}

		/**
		 * Pops the top entry; an unpaired leave on an empty stack throws
		 * IndexOutOfBoundsException.
		 */
		public void leave(Element element, Content target) {
			fontStack.remove(fontStack.size() - 1);
		}
	}

	/**
	 * Reads fontface, fontsize and fontcolor into the shared global font; there is no background
	 * attribute, and leave clears all four fields, so runs created after mattext closes get no
	 * global font.
	 */
	private static final class GlobalFontHandler implements
			StyledNodeHandler<FontSetting> {
		public void enter(Element element, FontSetting globalFont) {
			if (getAttribute(element, "fontface") != null) {
				globalFont.setFontFace(getAttribute(element, "fontface"));
			}
			if (getAttribute(element, "fontsize") != null) {
				globalFont.setFontSize(Integer.parseInt(getAttribute(element,
						"fontsize")));
			}
			if (getAttribute(element, "fontcolor") != null) {
				String color = getAttribute(element, "fontcolor");
				if (color.startsWith("#")) {
					color = color.substring(1);
				}
				globalFont.setFontColor(new Color(Integer.parseInt(color, 16)));
			}
		}

		public void leave(Element element, FontSetting globalFont) {
			globalFont.setBackColor(null);
			globalFont.setFontColor(null);
			globalFont.setFontSize(null);
			globalFont.setFontFace(null);
		}
	}

	private static final class ImageHandler implements StyledNodeHandler<Content> {

		/**
		 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams.
		 */
		public static byte[] convert(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
			int len;
			byte buf[] = new byte[1024];
			while ((len = in.read(buf)) >= 0)
				out.write(buf, 0, len);
			in.close();
			out.close();
			return out.toByteArray();
		}

		/**
		 * Only src values that start with the base64 prefix are decoded; any other src adds no
		 * image.
		 */
		public void enter(Element element, Content target) {
			if (getAttribute(element, "src") != null) {
				String src = getAttribute(element, "src");
				if (src.startsWith(StyledTextUtils.BASE64_IMG_PREFIX1)) {
					// If the text after the prefix has no ';', substring throws before the try
					// block, so that failure is not wrapped.
					String typeAndData = src.substring(StyledTextUtils.BASE64_IMG_PREFIX1
							.length());
					// The type runs up to the ';' and the payload follows the ','. For
					// "data:image/jpeg;base64,AAAA" the type is "jpeg" and the payload is "AAAA".
					String type = typeAndData.substring(0, typeAndData.indexOf(';'));
					src = src.substring(src.indexOf(',') + 1);
					// Any failure while decoding or building the image is rethrown as a
					// RuntimeException that carries the cause.
					try {
						InputStream is = new Base64InputStream(
								new ByteArrayInputStream(src.getBytes()));
						ImageIcon icon = new ImageIcon(convert(is));
						TextEmbeddedImage image = new TextEmbeddedImage();
						image.setImageIcon(icon);
						image.setType(type);
						String align = getAttribute(element, "align");
						// Images default to "center" alignment.
						if (align == null)
							align = "center";
						image.setAlign(align);
						target.getImages().add(image);
					} catch (Exception e) {
						throw new RuntimeException(
								"Failed to decode base64 image ", e);
					}
				}
			}
		}

		public void leave(Element element, Content target) {
			// nothing to do
		}

	}

	private static final class ParagraphHandler implements
			StyledNodeHandler<Paragraph> {
		/**
		 * Reversed table that maps alignment names back to their codes; a name not in the table
		 * looks up null.
		 */
		private static final Map<String, Integer> PARAGRAPH_ALIGNMENT = reverseMap(StyledTextUtils.PARAGRAPH_ALIGNMENT);

		public void enter(Element element, Paragraph target) {
			if (getAttribute(element, "align") != null) {
				String align = getAttribute(element, "align");
				target.setAlign(PARAGRAPH_ALIGNMENT.get(align));
			}
			// Style is split into name:value pairs on ';' and ':'; a pair that does not split into
			// exactly two fields is skipped. "margin-left: 36pt" becomes 36 * 96 / 72 = 48, while
			// margin-top and margin-bottom keep their point values unconverted. Only "pt" is
			// stripped, so another unit makes parseFloat throw.
			if (getAttribute(element, "style") != null) {
				String style = getAttribute(element, "style");
				String[] parts = style.split(";");
				for (String part : parts) {
					String[] fields = part.split(":");
					if (fields.length == 2) {

						// horizontal values are converted from points to pixels (96 / 72)
						if ("margin-left".equalsIgnoreCase(fields[0].trim())) {
							float value = Float.parseFloat(fields[1].trim()
									.replace("pt", ""));
							target.setLeftMargin(value * 96.0F / 72.0F);
						}
						if ("margin-right".equalsIgnoreCase(fields[0].trim())) {
							float value = Float.parseFloat(fields[1].trim()
									.replace("pt", ""));
							target.setRightMargin(value * 96.0F / 72.0F);
						}
						if ("text-indent".equalsIgnoreCase(fields[0].trim())) {
							float value = Float.parseFloat(fields[1].trim()
									.replace("pt", ""));
							target.setTextIndent(value * 96.0F / 72.0F);
						}
						if ("margin-top".equalsIgnoreCase(fields[0].trim())) {
							float value = Float.parseFloat(fields[1].trim()
									.replace("pt", ""));
							target.setSpaceBefore(value);
						}
						if ("margin-bottom".equalsIgnoreCase(fields[0].trim())) {
							float value = Float.parseFloat(fields[1].trim()
									.replace("pt", ""));
							target.setSpaceAfter(value);
						}
					}
				}
			}
			// Parsed the same way, with comma-separated values in inches: "tabset:1,2" gives two
			// stops at inchesToDots(1) and inchesToDots(2). An alignment or leader name missing
			// from its table yields null, and unboxing it into int throws NullPointerException.
			if (getAttribute(element, "tab_stops") != null) {
				String style = getAttribute(element, "tab_stops");
				String[] parts = style.split(";");
				List<Float> positions = new ArrayList<Float>();
				List<Float> intervals = new ArrayList<Float>();
				List<Integer> alignment = new ArrayList<Integer>();
				List<Integer> leader = new ArrayList<Integer>();
				for (String part : parts) {
					String[] fields = part.split(":");
					if (fields.length == 2) {
						String[] tabValues = fields[1].split(",");
						if ("tabset".equalsIgnoreCase(fields[0].trim())) {
							for (String val : tabValues) {
								float inches = Float.parseFloat(val);
								positions.add(inchesToDots(inches));
							}
						}
						if ("interval".equalsIgnoreCase(fields[0].trim())) {
							for (String val : tabValues) {
								float inches = Float.parseFloat(val);
								intervals.add(inchesToDots(inches));
							}
						}
						if ("alignment".equalsIgnoreCase(fields[0].trim())) {
							for (String val : tabValues) {
								int converted = reverseMap(
										StyledTextUtils.TAB_ALIGNMENT).get(
										val.trim());
								alignment.add(converted);
							}
						}
						if ("leader".equalsIgnoreCase(fields[0].trim())) {
							for (String val : tabValues) {
								int converted = reverseMap(
										StyledTextUtils.TAB_LEADER).get(
										val.trim());
								leader.add(converted);
							}
						}
					}
				}
				// Stop i takes alignment i and leader i. Each defaults to 0 only when its list is
				// empty; a list that is non-empty but shorter than positions makes get(i) throw.
				if (!positions.isEmpty()) {
					RoundingTabStop[] stops = new RoundingTabStop[positions
							.size()];
					for (int i = 0; i < stops.length; i++) {
						int align = alignment.isEmpty() ? 0 : alignment
								.get(i);
						int lead = leader.isEmpty() ? 0 : leader.get(i);
						stops[i] = new RoundingTabStop(
								positions.get(i), align, lead);
					}
					target.setTabStops(Arrays.asList(stops));
				}
				// Only the first interval is used, paired with the first alignment and leader.
				if (!intervals.isEmpty()) {
					int align = alignment.isEmpty() ? 0 : alignment.get(0);
					int lead = leader.isEmpty() ? 0 : leader.get(0);
					RoundingTabStop interval = new RoundingTabStop(
							intervals.get(0), align, lead);
					target.setTabInterval(interval);
				}

			}
		}

		public void leave(Element element, Paragraph target) {
			// nothing to do

		}

	}

	/**
	 * Registered for qti_text so that leave finds a handler for that tag; enter returns early for
	 * qti_text and never reaches it.
	 */
	private static final class DummyHandler implements
			StyledNodeHandler<StyledTextUtils.Content> {

		public void enter(Element element, Content target) {
			// do nothing
		}

		public void leave(Element element, Content target) {
			// do nothing
		}

	}

	private static final class ComponentHandler implements
			StyledNodeHandler<StyledTextUtils.Content> {

		/**
		 * Without an ident no reference is added; the align attribute is stored as the reference's
		 * vertical alignment.
		 */
		public void enter(Element element, Content target) {
			if (getAttribute(element, "ident") != null) {
				String ident = getAttribute(element, "ident");
				ComponentReference componentReference = new ComponentReference(
						ident);
				target.getComponentReferences().add(componentReference);
				String align = getAttribute(element, "align");
				if (align != null)
					componentReference.setValign(align);
			}
		}

		public void leave(Element element, Content target) {
			// do nothing
		}

	}

	/**
	 * The run starts at offsets 0, 0 and gets real offsets when text arrives. It copies the open
	 * inline flags and the global font, then lets each non-null field of the innermost font
	 * element override; with a global size of 12 and a font element setting only face, the run
	 * gets that face and size 12.
	 */
	private Content newContent() {
		Content content = new Content(0, 0);
		content.setBold(bold);
		content.setDynamic(dynamic);
		content.setItalic(italic);
		content.setSub(subScript);
		content.setSup(superScript);
		content.setStrike(strike);
		content.setUnderline(underline);
		content.setFontColor(currentGlobalFont.getFontColor());
		content.setBackColor(currentGlobalFont.getBackColor());
		content.setFontFace(currentGlobalFont.getFontFace());
		content.setFontSize(currentGlobalFont.getFontSize());
		content.setSpanName(spanName);
		FontSetting currentFont = fontHandler.getCurrentSetting();
		if (currentFont != null) {
			if (currentFont.getFontFace() != null)
				content.setFontFace(currentFont.getFontFace());
			if (currentFont.getFontColor() != null)
				content.setFontColor(currentFont.getFontColor());
			if (currentFont.getBackColor() != null)
				content.setBackColor(currentFont.getBackColor());
			if (currentFont.getFontSize() != null)
				content.setFontSize(currentFont.getFontSize());
		}
		return content;
	}
}
