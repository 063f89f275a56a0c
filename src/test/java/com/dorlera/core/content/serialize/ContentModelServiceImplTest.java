/*
 * Runs a ContentModelServiceImpl built from the drag-and-drop Spring file through parsing, tree
 * validation and annotation queries. Most checks start from SAMPLE, which must parse without
 * faults and validate to an empty map; validateTreeFindsEachBreak relies on that clean baseline,
 * so any change to SAMPLE can shift the expected faults, line numbers and component indexes
 * asserted across the class. Broken variants are made by String.replace, which changes every
 * occurrence, so each replaced snippet must occur exactly once in SAMPLE.
 */
package com.dorlera.core.content.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.core.content.ValidationSource;
import com.dorlera.exam.module.core.content.VerticalAlignment;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropAttributeKey;
import com.dorlera.exam.module.core.ui.components.dragdrop.content.DragDropNodeType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Reads, validates and queries drag-and-drop content through the Spring file that
 * DragDropComponent hands the service.
 */
public class ContentModelServiceImplTest
{
	private static final String SPRING_PATH =
			"com/dorlera/exam/module/core/ui/components/dragdrop/content/DragDropContentModelService.spring.xml";
	/**
	 * Kept separate so one case can remove both tokens at once by replacing this text with an
	 * empty string.
	 */
	private static final String TOKENS =
			"        <token ident=\"paris\" x=\"0\" y=\"0\" width=\"90\" height=\"30\" sequence=\"0\" z_order=\"1\" styled_text=\"Paris\"/>\n"
			+ "        <token ident=\"rome\" x=\"100\" y=\"0\" width=\"90\" height=\"30\" sequence=\"1\" z_order=\"1\" styled_text=\"Rome\"/>\n";
	/** The Format 1 sample, with background images and a second target. */
	private static final String SAMPLE = "<canvas background_image_ident=\"sky.png\">\n"
			+ "  <components>\n"
			+ "    <label x=\"10\" y=\"10\" width=\"380\" height=\"30\" z_order=\"0\" vertical_alignment=\"Top\" background_image_ident=\"flag.png\">\n"
			+ "      <styled_text><p>Drag each capital onto its country.</p></styled_text>\n"
			+ "    </label>\n"
			+ "    <token_source x=\"10\" y=\"50\" width=\"300\" height=\"40\" z_order=\"0\" shifting_enabled=\"true\">\n"
			+ "      <components>\n" + TOKENS + "      </components>\n"
			+ "    </token_source>\n"
			+ "    <target ident=\"france\" x=\"10\" y=\"110\" width=\"120\" height=\"40\" sequence=\"0\" z_order=\"0\" styled_text=\"France\">\n"
			+ "      <border><four_side_border border_color=\"#333333\"/></border>\n"
			+ "      <token_restrictions><token_restriction ident=\"rome\"/></token_restrictions>\n"
			+ "    </target>\n"
			+ "    <target ident=\"italy\" x=\"150\" y=\"110\" width=\"120\" height=\"40\" sequence=\"1\" z_order=\"0\">\n"
			+ "      <token_restrictions><token_restriction ident=\"paris\"/></token_restrictions>\n"
			+ "    </target>\n"
			+ "  </components>\n"
			+ "</canvas>\n";

	/**
	 * JUnit 4 makes a new test instance per test method, so each test gets its own service.
	 */
	private final ContentModelService service = new ContentModelServiceImpl(SPRING_PATH);

	/**
	 * The COMPONENTS attribute holds the child nodes as an array in document order, which is what
	 * the index-based lookups below depend on.
	 */
	private static ContentNode[] components(final ContentNode node)
	{
		return (ContentNode[]) node.getAttribute(DragDropAttributeKey.COMPONENTS);
	}

	@Test
	public void parsesSampleIntoTreeWithDefaults()
	{
		final ContentModelService.NodeResult result = this.service.toNode(SAMPLE);
		assertEquals(Collections.emptyList(), result.getParseInformation().getParsingFaults());
		final ContentNode canvas = result.getNode();
		assertSame(DragDropNodeType.CANVAS, canvas.getType());
		assertEquals(1, canvas.getId());
		final ContentNode[] parts = components(canvas);
		// Label, token source and the two targets, in that order.
		assertEquals(4, parts.length);

		final ContentNode label = parts[0];
		assertEquals("<p>Drag each capital onto its country.</p>", label.getAttribute(DragDropAttributeKey.STYLED_TEXT));
		assertSame(VerticalAlignment.TOP, label.getAttribute(DragDropAttributeKey.VERTICAL_ALIGNMENT));

		final ContentNode source = parts[1];
		assertSame(DragDropNodeType.TOKEN_SOURCE, source.getType());
		assertEquals(Boolean.TRUE, source.getAttribute(DragDropAttributeKey.SHIFTING_ENABLED));
		// Index 1 is rome because TOKENS lists paris first.
		final ContentNode rome = components(source)[1];
		assertEquals("rome", rome.getAttribute(DragDropAttributeKey.IDENT));
		// The int literal is boxed to Integer, so this also checks that x is parsed to an Integer
		// rather than kept as text.
		assertEquals(100, rome.getAttribute(DragDropAttributeKey.X));
		assertEquals("Rome", rome.getAttribute(DragDropAttributeKey.STYLED_TEXT));

		final ContentNode france = parts[2];
		final ContentNode border = (ContentNode) france.getAttribute(DragDropAttributeKey.BORDER);
		assertSame(DragDropNodeType.FOUR_SIDE_BORDER, border.getType());
		// The "#333333" border_color is parsed into a Color with each channel 0x33.
		assertEquals(new Color(0x33, 0x33, 0x33), border.getAttribute(DragDropAttributeKey.BORDER_COLOR));
		// border_top is absent from the content, so there is no local value, yet getAttribute
		// still yields 1 as the effective value.
		assertNull(border.getLocalAttribute(DragDropAttributeKey.BORDER_TOP));
		assertEquals(1, border.getAttribute(DragDropAttributeKey.BORDER_TOP));
		final ContentNode[] restrictions = (ContentNode[]) france.getAttribute(DragDropAttributeKey.TOKEN_RESTRICTIONS);
		assertSame(DragDropNodeType.TOKEN_RESTRICTION, restrictions[0].getType());
		assertEquals("rome", restrictions[0].getAttribute(DragDropAttributeKey.IDENT));
		// Line numbers are 1-based: the france target opens on the twelfth line of SAMPLE.
		assertEquals(12, result.getParseInformation().getSourceLineNumber(france));

		// Defaults where the content gives nothing.
		assertNull(france.getLocalAttribute(DragDropAttributeKey.RESPONSE_REQUIRED));
		assertEquals(Boolean.TRUE, france.getAttribute(DragDropAttributeKey.RESPONSE_REQUIRED));
		// The canvas gives no shifting_enabled, so it reads FALSE, while the token source's
		// explicit "true" reads TRUE.
		assertEquals(Boolean.FALSE, canvas.getAttribute(DragDropAttributeKey.SHIFTING_ENABLED));
		assertEquals(Collections.emptyMap(), this.service.validateTree(canvas));
	}

	@Test
	public void validateTreeFindsEachBreak()
	{
		// { replaced, replacement, type of the faulty node or null for no fault, message part, "error"/"warning" }
		final Object[][] cases = {
				{"ident=\"paris\" x", "x", DragDropNodeType.TOKEN, "'ident' is missing", "Error"},
				{"x=\"100\"", "x=\"-5\"", DragDropNodeType.TOKEN, "outside", "Error"},
				{"ident=\"rome\" x", "ident=\"ro me\" x", DragDropNodeType.TOKEN, "does not match", "Error"},
				{"<token_restriction ident=\"paris\"/>", "<label x=\"0\" y=\"0\" width=\"1\" height=\"1\" z_order=\"0\"/>",
						DragDropNodeType.LABEL, "not permitted", "Error"},
				{TOKENS, "", DragDropNodeType.TOKEN_SOURCE, "fewer than 1", "Error"},
				{"styled_text=\"Rome\"", "styled_text=\"Rome\" comment=\"c\"", DragDropNodeType.TOKEN, "not allowed",
						"Warning"},
				{"ident=\"paris\" x", "ident=\"${editor.item.itemId}\" x", null, null, null}};
		// Every case must yield exactly one fault, or none when its expected type is null.
		for (final Object[] c : cases)
		{
			final String content = SAMPLE.replace((String) c[0], (String) c[1]);
			final Map<ValidationSource, Collection<NodeFault>> faults =
					this.service.validateTree(this.service.toNode(content).getNode());
			final List<String> found = new ArrayList<String>();
			for (final Map.Entry<ValidationSource, Collection<NodeFault>> entry : faults.entrySet())
			{
				for (final NodeFault fault : entry.getValue())
				{
					// Each entry reads as node type, a space, then the fault text, for example
					// "TOKEN Error: ..." for the x="-5" case.
					found.add(entry.getKey().getNode().getType() + " " + fault);
				}
			}
			// The replacement text leads the message so a failure shows which case broke.
			final String message = c[1] + " -> " + found;
			if (c[2] == null)
			{
				assertEquals(message, 0, found.size());
				continue;
			}
			assertEquals(message, 1, found.size());
			// The fault text must start with the severity word, "Error" or "Warning", followed by
			// a colon and a space.
			assertTrue(message, found.get(0).startsWith(c[2] + " " + c[4] + ": "));
			assertTrue(message, found.get(0).contains((String) c[3]));
			// With exactly one fault, the first value of the first entry is that fault, and its
			// isError flag must agree with the severity word; the added comment attribute is the
			// only case expecting a warning.
			assertEquals(message, "Error".equals(c[4]), faults.values().iterator().next().iterator().next().isError());
		}
	}

	/**
	 * Content with four separate problems, checking that each one is recorded with its source line
	 * and that the parser still reads the rest of the content.
	 */
	@Test
	public void parsingFaultsCarryTheirLinesAndTheRestIsRead()
	{
		final String content = "<canvas>\n"
				+ "  <components>\n"
				+ "    <token ident=\"a\" x=\"abc\" y=\"0\" width=\"1\" height=\"1\" sequence=\"0\" z_order=\"0\"/>\n"
				+ "    <widget/>\n"
				+ "    <label x=\"0\" y=\"0\" width=\"1\" height=\"1\" z_order=\"0\" colour=\"red\">\n"
				+ "      <shadow/>\n"
				+ "    </label>\n"
				+ "  </components>\n"
				+ "</canvas>\n";
		final ContentModelService.NodeResult result = this.service.toNode(content);
		final NodeParseInformation information = result.getParseInformation();
		final List<String> found = new ArrayList<String>();
		for (final ParsingFault fault : information.getParsingFaults())
		{
			found.add(information.getSourceLineNumber(fault.getElement()) + " " + fault.getMessage());
		}
		assertEquals(found.toString(), 4, found.size());
		assertTrue(found.get(0), found.get(0).startsWith("3 ") && found.get(0).contains("'abc'"));
		assertTrue(found.get(1), found.get(1).startsWith("4 ") && found.get(1).contains("'widget'"));
		assertTrue(found.get(2), found.get(2).startsWith("5 ") && found.get(2).contains("'colour'"));
		assertTrue(found.get(3), found.get(3).startsWith("6 ") && found.get(3).contains("'shadow'"));

		final ContentNode[] parts = components(result.getNode());
		// The widget element yields no node, leaving only the token and the label.
		assertEquals(2, parts.length);
		// The bad x value is left unset while the token's valid y is still read as 0.
		assertNull(parts[0].getLocalAttribute(DragDropAttributeKey.X));
		assertEquals(0, parts[0].getAttribute(DragDropAttributeKey.Y));
		assertSame(DragDropNodeType.LABEL, parts[1].getType());
	}

	@Test
	public void collectsAnnotatedValues()
	{
		final ContentNode root = this.service.toNode(SAMPLE).getNode();
		// Values come back in document order, so the canvas background (sky.png) precedes the
		// label's (flag.png).
		assertEquals(Arrays.asList("france", "italy"),
				this.service.getDataByAnnotation(root, AttributeAnnotationType.RESPONSE_IDENT));
		assertEquals(Arrays.asList("paris", "rome"),
				this.service.getDataByAnnotation(root, AttributeAnnotationType.OPTION_IDENT));
		assertEquals(Arrays.asList("sky.png", "flag.png"),
				this.service.getDataByAnnotation(root, AttributeAnnotationType.EXTERNAL_REFERENCE));
		// Scoped to the italy target, the query returns the ident in that target's token
		// restrictions, paris.
		assertEquals(Arrays.asList("paris"), this.service.getScopedDataByAnnotation(root,
				AttributeAnnotationType.RESPONSE_IDENT, "italy", AttributeAnnotationType.IDENT_EXCLUSION));
		// A response ident that no target has gives an empty list, not null.
		assertEquals(Collections.emptyList(), this.service.getScopedDataByAnnotation(root,
				AttributeAnnotationType.RESPONSE_IDENT, "spain", AttributeAnnotationType.IDENT_EXCLUSION));
	}
}
