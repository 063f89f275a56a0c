package com.dorlera.core.content.serialize;

import com.dorlera.core.content.ContentNode;
import com.dorlera.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * What parsing learnt besides the nodes: the parsing faults, and the source line of each element
 * and of the node read from it.
 */
public class NodeParseInformation
{
	/**
	 * The user data key under which the parser stores an element's line number.
	 */
	static final String LINE_NUMBER_KEY = "lineNumber";

	/**
	 * Keyed by identity, so each node keeps its own element even when two distinct nodes are
	 * equal.
	 */
	private final Map<ContentNode, Element> elements = new IdentityHashMap<ContentNode, Element>();
	private final List<ParsingFault> parsingFaults = new ArrayList<ParsingFault>();

	NodeParseInformation()
	{
		super();
	}

	void addParsingFault(final ParsingFault parsingFault)
	{
		this.parsingFaults.add(parsingFault);
	}

	void setElement(final ContentNode node, final Element element)
	{
		// Setting a node again replaces its element; the line reported is then that of the last
		// element given.
		this.elements.put(node, element);
	}

	/**
	 * Gets the parsing faults, in document order.
	 *
	 * @return The faults, unmodifiable; empty when everything was read.
	 */
	public List<ParsingFault> getParsingFaults()
	{
		return Collections.unmodifiableList(this.parsingFaults);
	}

	/**
	 * Gets the line of <var>element</var> in the parsed source: the line on which its start tag
	 * ends.
	 *
	 * @param element An element of the parsed document.
	 * @return The line number, counting from 1; -1 for an element the parser did not read.
	 */
	public int getSourceLineNumber(final Element element)
	{
		Validator.notNull("element", element);
		final Object line = element.getUserData(LINE_NUMBER_KEY);
		// Any element whose user data under this key is not an Integer gives -1, such as one from
		// another document or built by hand.
		return line instanceof Integer ? (Integer) line : -1;
	}

	/**
	 * Gets the line of the element that <var>node</var> was read from, as
	 * {@link #getSourceLineNumber(Element)} gives it.
	 *
	 * @param node A node of the parsed tree.
	 * @return The line number, counting from 1; -1 for a node the parser did not create.
	 */
	public int getSourceLineNumber(final ContentNode node)
	{
		Validator.notNull("node", node);
		final Element element = this.elements.get(node);
		// A node the parser never recorded gives -1, and so does a recorded node whose element
		// carries no line.
		return element == null ? -1 : getSourceLineNumber(element);
	}
}
