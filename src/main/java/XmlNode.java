/*
 * Builds a tree of XML-like nodes from a binary stream. Each node is an int type; type 2 is
 * followed by one UTF text string. Any other type is followed by a UTF name, an int attribute
 * count with name/value pairs, and an int child count. Children are read recursively in
 * depth-first order, with this node as their parent. Attribute lookups ignore case and return
 * unescaped values; the numeric lookups return -1 when parsing fails. The static unescape and
 * replace decode the four entities listed in ENTITIES.
 */
import java.io.DataInputStream;

final class XmlNode
{
	/**
	 * A value of 2 marks a text node that carries only text; every other value reads a name,
	 * attributes and children.
	 */
	public int type;
	public String text;
	public String name;
	public XmlNode parent;
	/**
	 * Stays null rather than an empty array when the count is zero, so callers must check for
	 * null.
	 */
	public XmlNode[] children;
	public String[] attributeNames;
	public String[] attributeValues;

	private static final String[] ENTITIES = {
		"&lt;", "<",
		"&gt;", ">",
		"&quot;", "\"",
		"&amp;", "&"
			 };

	XmlNode()
		// CONSTRUCTOR ////////////////////////////////////////////////////////
	{
		reset();
	}

	XmlNode(DataInputStream stream)
		throws java.lang.Exception
		// CONSTRUCTOR ////////////////////////////////////////////////////////
	{
		reset();
		readFrom(null, stream);
	}

	XmlNode(XmlNode aParent, DataInputStream stream)
		throws java.lang.Exception
		// CONSTRUCTOR ////////////////////////////////////////////////////////
	{
		reset();
		readFrom(aParent, stream);
	}

	public final void reset()
		// RESET //////////////////////////////////////////////////////////////
	{
		// readFrom returns early for text nodes without touching name, attributes or children, so
		// these defaults are what a text node keeps; reset before reusing a node.
		name = "";
		text = "";
		type = 0;
		parent = null;
		attributeNames = null;
		attributeValues = null;
		children = null;
	}

	public final void readFrom(XmlNode aParent, DataInputStream stream)
		throws java.lang.Exception
		// READFROM ///////////////////////////////////////////////////////////
	{
		parent = aParent;
		// Fields must be read in exactly this order; one wrong read puts every later value out of
		// step.
		type = stream.readInt();

		// text node
		if(type == 2)
		{
			text = stream.readUTF();
			return;
		}

		name = stream.readUTF();

		{
			int numAttributes;

			numAttributes = stream.readInt();

			if(numAttributes != 0)
			{
				attributeNames = new String[numAttributes];
				attributeValues = new String[numAttributes];

				for(int count = 0 ; count < numAttributes ; count++)
				{
					attributeNames[count] = stream.readUTF();
					attributeValues[count] = stream.readUTF();
				}
			}
			else
			{
				{
					attributeNames = null;
					attributeValues = null;
				}
			}
		}


		{
			int numChildren;

			numChildren = stream.readInt();

			if(numChildren != 0)
			{
				children = new XmlNode[numChildren];

				// create children
				for(int count = 0 ; count < children.length ; count++)
				{
					// The recursive constructor reads the child's whole subtree before the next
					// sibling, so the stream is in pre-order and the recursion is as deep as the
					// tree.
					children[count] = new XmlNode(this, stream);
				}
			}
			else
			{
				{
					children = null;
				}
			}
		}
	}

	public final String getAttribute(String name)
		// GETATTRIBUTE ///////////////////////////////////////////////////////
	{
		// A missing attribute gives "", and getIntAttribute and getHexAttribute turn that into -1
		// because parsing the empty string fails.
		if(attributeNames == null) return "";
		{
			int length = attributeNames.length;
			// Both sides are lowercased, so "Width" matches "width"; with duplicate names, the
			// first one wins.
			name = name.toLowerCase();

			for(int i=0; i<length; i++)
			{
				if(name.compareTo(attributeNames[i].toLowerCase())==0)
				{
					return unescape(attributeValues[i]);
				}
			}
		}
		return "";
	}


	public final int getIntAttribute(String name)
		// GETINTATTRIBUTE ///////////////////////////////////////////////////////
	{
		String value;

		value = getAttribute(name);

		try
		{
			// "12" gives 12; a missing or non-numeric value gives -1.
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return -1;
		}
	}


	public final int getHexAttribute(String name)
		// GETHEXATTRIBUTE ///////////////////////////////////////////////////////
	{
		String value;

		value = getAttribute(name);

		try
		{
			// Parses hex digits without a prefix: "ff" gives 255, while "0xff" fails and gives -1.
			return Integer.parseInt(value, 16);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	public final String getText()
	{
		// Text is stored raw and decoded on each call.
		return unescape(text);
	}
		// GETTEXT ////////////////////////////////////////////////////////////

	public static final String unescape(String text)
		// UNESCAPE ///////////////////////////////////////////////////////////
	{
		String result;

		result = text;

		int count;
		count = 0;
		// Entries are search/replacement pairs. "&amp;" comes last so "&amp;lt;" decodes to "&lt;"
		// and not to "<".
		while(count < ENTITIES.length)
		{
			result = replace(result,
					 ENTITIES[count],
					 ENTITIES[count+1]);

			count += 2;
		}

		return result;
	}

	/**
	 * Each pass searches on after the inserted replacement, so replaced text is not matched again:
	 * "&amp;amp;" ends as "&amp;". The search must be non-empty, or the loop never ends.
	 */
	public static final String replace(String target,
					   String search,
					   String replacement)
		// REPLACE ////////////////////////////////////////////////////////////
	{
		String result;
		int position;
		int nextPosition;

		result = target;

		position = result.indexOf(search);

		while(position >= 0)
		{
			nextPosition = position+search.length();

			result =
				result.substring(0, position) +
				replacement +
				result.substring(nextPosition);

			position = result.indexOf(search, position+replacement.length());
		}

		return result;
	}
}
