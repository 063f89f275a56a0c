package com.dorlera.core.content.serialize;

import com.dorlera.core.content.AttributeKey;
import com.dorlera.core.content.ContentNode;
import com.dorlera.core.content.NodeFault;
import com.dorlera.core.content.NodeType;
import com.dorlera.core.content.ValidationSource;
import com.dorlera.exam.module.core.util.ColorUtil;
import com.dorlera.util.Validator;
import com.dorlera.util.XMLUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML content into {@link ContentNode}s. An element names a node by its node type, its XML
 * attributes are the node's attributes, and its child elements are attributes too: a node-valued
 * one holds one node element, an array-valued one holds node elements in order, and a
 * <code>String</code> one holds its inner markup as written. Names match ignoring case.
 * <p/>
 * The node type enum and the attribute annotations come from a Spring beans file holding a
 * {@link ContentModelConfiguration}.
 */
public class ContentModelServiceImpl implements ContentModelService
{
	/**
	 * A copy of the configured map. Keys are 'nodeTypeName.attributeName' or 'attributeName' and
	 * match case-sensitively, unlike names in content.
	 */
	private final Map<String, AttributeAnnotationType> annotations;
	/**
	 * Kept in declaration order; readNode takes the first constant whose name matches ignoring
	 * case.
	 */
	private final NodeType[] nodeTypes;

	/**
	 * Constructs a <code>ContentModelServiceImpl</code> configured by a Spring beans file.
	 *
	 * @param springContextPath The classpath path of the beans file, which holds one
	 *                          {@link ContentModelConfiguration}.
	 */
	public ContentModelServiceImpl(final String springContextPath)
	{
		Validator.notEmpty("springContextPath", springContextPath);
		// The Spring context is closed when the try ends, so everything needed from it is copied
		// into fields first.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(springContextPath))
		{
			final ContentModelConfiguration configuration = context.getBean(ContentModelConfiguration.class);
			Validator.notNull("nodeTypeClass", configuration.getNodeTypeClass());
			Validator.notNull("annotations", configuration.getAnnotations());
			this.nodeTypes = configuration.getNodeTypeClass().getEnumConstants();
			this.annotations = new HashMap<String, AttributeAnnotationType>(configuration.getAnnotations());
		}
	}

	/**
	 * Gets the annotation of the attribute with <var>key</var> on <var>node</var>: the one given for
	 * the node's type, else the one given for every type.
	 */
	private AttributeAnnotationType getAnnotation(final ContentNode node, final AttributeKey key)
	{
		// The type-specific key wins: with both 'token.ident' and 'ident' configured, a token's
		// ident gets the first.
		final AttributeAnnotationType annotation = this.annotations.get(node.getType().getName() + '.' + key.getName());
		return annotation != null ? annotation : this.annotations.get(key.getName());
	}

	private void collectData(final ContentNode node, final AttributeAnnotationType type, final List<Object> data)
	{
		for (final AttributeKey key : node.getAttributeKeys())
		{
			// Only values the node holds itself; a key default is never collected or searched for
			// nodes.
			final Object value = node.getLocalAttribute(key);
			// A node-valued attribute can be annotated too; the node or array itself is then
			// added, before its nodes are searched.
			if (getAnnotation(node, key) == type)
			{
				data.add(value);
			}
			for (final ContentNode child : getNodes(value))
			{
				collectData(child, type, data);
			}
		}
	}

	private void collectScopedData(final ContentNode node, final AttributeAnnotationType scopeType,
	                               final Object scopeValue, final AttributeAnnotationType type, final List<Object> data)
	{
		for (final AttributeKey key : node.getAttributeKeys())
		{
			// Compared with equals on converted values, so scopeValue must have the key's value
			// type: the String "5" never matches the Integer 5.
			if (getAnnotation(node, key) == scopeType && scopeValue.equals(node.getLocalAttribute(key)))
			{
				// The matched node's subtree is collected once, with no further scope search
				// inside it. Its siblings are still searched by the caller's loop.
				collectData(node, type, data);
				return;
			}
		}
		for (final AttributeKey key : node.getAttributeKeys())
		{
			for (final ContentNode child : getNodes(node.getLocalAttribute(key)))
			{
				collectScopedData(child, scopeType, scopeValue, type, data);
			}
		}
	}

	@Override
	public Collection<Object> getDataByAnnotation(final ContentNode root, final AttributeAnnotationType type)
	{
		Validator.notNull("root", root);
		Validator.notNull("type", type);
		final List<Object> data = new ArrayList<Object>();
		collectData(root, type, data);
		return data;
	}

	/**
	 * Gets the nodes that an attribute <var>value</var> holds.
	 */
	private static List<ContentNode> getNodes(final Object value)
	{
		final List<ContentNode> nodes = new ArrayList<ContentNode>();
		if (value instanceof ContentNode)
		{
			nodes.add((ContentNode) value);
		}
		else if (value instanceof ContentNode[])
		{
			for (final ContentNode node : (ContentNode[]) value)
			{
				if (node != null)
				{
					nodes.add(node);
				}
			}
		}
		return nodes;
	}

	/**
	 * A node whose attribute annotated <var>scopeType</var> equals <var>scopeValue</var> is searched
	 * whole, and the search does not go below it.
	 */
	@Override
	public Collection<Object> getScopedDataByAnnotation(final ContentNode root, final AttributeAnnotationType scopeType,
	                                                    final Object scopeValue, final AttributeAnnotationType type)
	{
		Validator.notNull("root", root);
		Validator.notNull("scopeType", scopeType);
		Validator.notNull("scopeValue", scopeValue);
		Validator.notNull("type", type);
		final List<Object> data = new ArrayList<Object>();
		collectScopedData(root, scopeType, scopeValue, type, data);
		return data;
	}

	/**
	 * Reads <var>content</var> into a DOM whose elements carry their line numbers as user data.
	 */
	private static Document readDocument(final String content)
	{
		try
		{
			// SAX fills an empty DOM so each element can store the Locator's line number; a plain
			// DOM parse keeps no line numbers.
			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The factory's default is not namespace aware, so names are the qualified names as
			// written, prefix included.
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(content)),
					new DocumentHandler(document));
			return document;
		}
		catch (final SAXParseException e)
		{
			throw new IllegalArgumentException("Content is not well-formed XML, line " + e.getLineNumber() + ": "
					+ e.getMessage(), e);
		}
		catch (final SAXException | IOException e)
		{
			throw new IllegalArgumentException("Content could not be read: " + e.getMessage(), e);
		}
		catch (final ParserConfigurationException e)
		{
			// A parser that cannot be configured is not a fault of the content, hence
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Faults in the content are recorded in the parse information and the rest is still read; the
	 * root is <code>null</code> when the root element names no node type.
	 */
	@Override
	public NodeResult toNode(final String content)
	{
		Validator.notNull("content", content);
		final Document document = readDocument(content);
		final NodeReader reader = new NodeReader();
		final ContentNode root = reader.readNode(document.getDocumentElement());
		return new NodeResult(root, reader.parseInformation);
	}

	/**
	 * Faults on a child node (such as a type its parent's attribute does not permit) are given
	 * with the child as their source.
	 */
	@Override
	public Map<ValidationSource, Collection<NodeFault>> validateTree(final ContentNode root)
	{
		Validator.notNull("root", root);
		final Map<ValidationSource, Collection<NodeFault>> faults =
				new LinkedHashMap<ValidationSource, Collection<NodeFault>>();
		validateNode(root, faults);
		return faults;
	}

	private static void addFaults(final Map<ValidationSource, Collection<NodeFault>> faults, final ContentNode node,
	                              final Collection<NodeFault> nodeFaults)
	{
		if (!nodeFaults.isEmpty())
		{
			// A fresh ValidationSource still finds the existing entry, since sources compare by
			// node identity.
			faults.computeIfAbsent(new ValidationSource(node), source -> new ArrayList<NodeFault>()).addAll(nodeFaults);
		}
	}

	private static void validateNode(final ContentNode node, final Map<ValidationSource, Collection<NodeFault>> faults)
	{
		final NodeType type = node.getType();
		final List<ContentNode> children = new ArrayList<ContentNode>();
		for (final AttributeKey key : node.getAttributeKeys())
		{
			final Object value = node.getLocalAttribute(key);
			// Null values are neither checked nor searched for children.
			if (value != null)
			{
				addFaults(faults, node, type.acceptAttribute(node, key, value));
				children.addAll(getNodes(value));
			}
		}
		addFaults(faults, node, type.acceptContent(node));
		for (final ContentNode child : children)
		{
			// The parent's verdict on a child is filed under the child, ahead of the child's own
			// faults. Children are visited in attribute order, depth first.
			addFaults(faults, child, type.acceptChild(node, child));
			validateNode(child, faults);
		}
	}

	/**
	 * Builds a DOM from SAX events, storing each element's line number as user data.
	 */
	private static final class DocumentHandler extends DefaultHandler
	{
		private Node current;
		private final Document document;
		private Locator locator;

		private DocumentHandler(final Document document)
		{
			this.document = document;
			this.current = document;
		}

		@Override
		public void characters(final char[] ch, final int start, final int length)
		{
			// A parser may split one run of text across several calls; appending to the last text
			// node keeps it as one DOM text node.
			final Node last = this.current.getLastChild();
			if (last != null && last.getNodeType() == Node.TEXT_NODE)
			{
				((org.w3c.dom.Text) last).appendData(new String(ch, start, length));
			}
			else
			{
				this.current.appendChild(this.document.createTextNode(new String(ch, start, length)));
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName)
		{
			this.current = this.current.getParentNode();
		}

		@Override
		public void setDocumentLocator(final Locator locator)
		{
			this.locator = locator;
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName,
		                         final Attributes attributes)
		{
			final Element element = this.document.createElement(qName);
			for (int i = 0; i < attributes.getLength(); i++)
			{
				element.setAttribute(attributes.getQName(i), attributes.getValue(i));
			}
			// Stored as a boxed Integer: the line the Locator reports at this start tag.
			element.setUserData(NodeParseInformation.LINE_NUMBER_KEY, this.locator.getLineNumber(), null);
			this.current.appendChild(element);
			this.current = element;
		}
	}

	/**
	 * Turns the elements of one document into nodes, numbering them in document order.
	 */
	private final class NodeReader
	{
		/**
		 * Ids start at 1 and are given in pre-order; an element that names no node type uses none.
		 */
		private int nextId = 1;
		private final NodeParseInformation parseInformation = new NodeParseInformation();

		private Object convert(final String text, final Class<?> type)
		{
			// String values keep their white space; every other type is trimmed first.
			if (type == String.class)
			{
				return text;
			}
			final String value = text.trim();
			if (type == Integer.class || type == int.class)
			{
				// ' 12 ' gives 12; '1.5' throws NumberFormatException, which the caller turns into
				// a fault.
				return Integer.valueOf(value);
			}
			if (type == Boolean.class || type == boolean.class)
			{
				// Only 'true' or 'false' in any case; 'yes' or '1' falls through to the throw.
				if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
				{
					return Boolean.valueOf(value);
				}
			}
			else if (type == Color.class)
			{
				return ColorUtil.getColorFromName(value);
			}
			else if (type.isEnum())
			{
				// Matched against the enum constant name ignoring case, not against any getName
				// the constant has.
				for (final Object constant : type.getEnumConstants())
				{
					if (((Enum<?>) constant).name().equalsIgnoreCase(value))
					{
						return constant;
					}
				}
			}
			// Reached by unconvertible values and by any value type not handled above, such as
			// Long. The message is the trimmed value.
			throw new IllegalArgumentException(value);
		}

		/**
		 * Converts <var>text</var> to the value type of <var>key</var>; a value that does not convert
		 * is a fault on <var>element</var> and gives <code>null</code>.
		 */
		private Object convert(final Element element, final AttributeKey key, final String text)
		{
			try
			{
				return convert(text, key.getValueType());
			}
			catch (final RuntimeException e)
			{
				addFault(element, "value '" + text + "' of attribute '" + key.getName() + "' does not convert to "
						+ key.getValueType().getSimpleName());
				return null;
			}
		}

		private void addFault(final Element element, final String message)
		{
			this.parseInformation.addParsingFault(new ParsingFault(element, message));
		}

		private AttributeKey findKey(final NodeType type, final String name)
		{
			// The key type must be an enum; the first key whose name matches ignoring case wins.
			for (final AttributeKey key : type.getKeyType().getEnumConstants())
			{
				if (key.getName().equalsIgnoreCase(name))
				{
					return key;
				}
			}
			return null;
		}

		private List<Element> getChildElements(final Element element)
		{
			final List<Element> elements = new ArrayList<Element>();
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					elements.add((Element) child);
				}
			}
			return elements;
		}

		/**
		 * Gets the inner markup of <var>element</var> as written.
		 */
		private String getInnerMarkup(final Element element)
		{
			try
			{
				return XMLUtil.getInnerMarkup(element);
			}
			catch (final TransformerException e)
			{
				// An in-memory DOM that fails to serialize is not a content fault, hence
				// IllegalStateException.
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Reads the value of the attribute that a child element of a node names.
		 */
		private Object readElementValue(final Element element, final AttributeKey key)
		{
			final Class<?> valueType = key.getValueType();
			if (valueType == ContentNode.class)
			{
				final List<Element> elements = getChildElements(element);
				// With none or several elements nothing is read, so the nested elements get no ids
				// and report no faults of their own.
				if (elements.size() != 1)
				{
					addFault(element, "attribute '" + key.getName() + "' holds one node element, not " + elements.size());
					return null;
				}
				return readNode(elements.get(0));
			}
			if (valueType == ContentNode[].class)
			{
				final List<ContentNode> nodes = new ArrayList<ContentNode>();
				for (final Element child : getChildElements(element))
				{
					// Elements naming no node type are dropped with a fault; the array may end up
					// empty but is set all the same.
					final ContentNode node = readNode(child);
					if (node != null)
					{
						nodes.add(node);
					}
				}
				return nodes.toArray(new ContentNode[0]);
			}
			if (valueType == String.class)
			{
				// Inner markup as written, nested tags included and not trimmed.
				return getInnerMarkup(element);
			}
			// getTextContent joins the text of every descendant, so any markup inside is
			// flattened.
			return convert(element, key, element.getTextContent());
		}

		/**
		 * Reads the node that <var>element</var> names; an element naming no node type is a fault and
		 * gives <code>null</code>.
		 */
		private ContentNode readNode(final Element element)
		{
			NodeType type = null;
			for (final NodeType nodeType : ContentModelServiceImpl.this.nodeTypes)
			{
				if (nodeType.getName().equalsIgnoreCase(element.getNodeName()))
				{
					type = nodeType;
					break;
				}
			}
			if (type == null)
			{
				addFault(element, "element '" + element.getNodeName() + "' names no node type");
				return null;
			}
			// The id is taken before attributes and children are read, so a node's id is lower
			// than every descendant's. Nodes read here get no name.
			final ContentNode node = new ContentNode(this.nextId++, type, null);
			this.parseInformation.setElement(node, element);
			// XML attributes are set before child elements, in NamedNodeMap order, which DOM does
			// not tie to the order in the source.
			final NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				final Attr attribute = (Attr) attributes.item(i);
				final AttributeKey key = findKey(type, attribute.getName());
				if (key == null)
				{
					addFault(element, "attribute '" + attribute.getName() + "' names nothing on '" + type.getName() + '\'');
				}
				else if (key.getValueType() == ContentNode.class || key.getValueType() == ContentNode[].class)
				{
					addFault(element, "attribute '" + key.getName() + "' holds nodes and must be a child element");
				}
				else
				{
					setAttribute(node, key, convert(element, key, attribute.getValue()));
				}
			}
			for (final Element child : getChildElements(element))
			{
				final AttributeKey key = findKey(type, child.getNodeName());
				if (key == null)
				{
					addFault(child, "element '" + child.getNodeName() + "' names no attribute of '" + type.getName()
							+ '\'');
				}
				else
				{
					// A non-null value replaces any earlier one for the same key, from an
					// attribute or an earlier element, but keeps its place in the key order.
					setAttribute(node, key, readElementValue(child, key));
				}
			}
			return node;
		}

		private void setAttribute(final ContentNode node, final AttributeKey key, final Object value)
		{
			// A null value is not stored, so getAttribute then reports the key default. The failed
			// reads above that give null have already recorded a fault.
			if (value != null)
			{
				node.setAttribute(key, value);
			}
		}
	}
}
