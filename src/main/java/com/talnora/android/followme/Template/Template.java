package com.talnora.android.followme.Template;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A block template: blocks are marked <!-- BEGIN: name --> ... <!-- END: name --> and nest,
 * variables are written {NAME}.
 * <p>
 * parse("main.attributes.row") renders that block with the variables assigned so far and appends
 * the result to what the block holds, so parsing it again adds another row. Parsing the parent
 * ("main.attributes") puts the rows at the block's place and empties the block again. A block
 * that was never parsed renders empty, and so does a variable that was never assigned. out()
 * gives the page: the text outside the blocks with "main" (or whatever top-level blocks were
 * parsed) in place, so a template without blocks is rendered whole.
 */
public class Template {

	/**
	 * A block name is whatever non-space text follows the colon. The name after END is never
	 * compared, so any END closes the innermost open block.
	 */
	private static final Pattern MARKER = Pattern.compile("<!--\\s*(BEGIN|END):\\s*([^\\s]*)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");

	private final Block root = new Block("");
	private final Map<String, String> variables = new HashMap<String, String>();

	public Template(String src) {
		Block current = root;
		Matcher m = MARKER.matcher(src);
		int start = 0;
		while (m.find()) {
			current.addText(src.substring(start, m.start()));
			start = m.end();
			if ("BEGIN".equals(m.group(1))) {
				Block child = new Block(m.group(2));
				child.parent = current;
				current.parts.add(child);
				// Siblings with the same name share one map entry, so parse reaches only the last
				// of them; the earlier one stays in parts and renders empty.
				current.children.put(child.name, child);
				current = child;
			} else if (current.parent != null) {
				current = current.parent;
			}
		}
		// The text after the last marker goes to the block still open, so an unclosed BEGIN keeps
		// the rest of the source.
		current.addText(src.substring(start));
	}

	public Template(Reader reader) throws IOException {
		this(read(reader));
	}

	private static String read(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		reader.close();
		return sb.toString();
	}

	public void assign(String name, String value) {
		variables.put(name, value);
	}

	/**
	 * Renders the block at the dotted path and appends it to the block's content. A path the
	 * template has no block for is ignored, so a theme may leave out blocks it does not show.
	 */
	public void parse(String blockPath) {
		Block block = root;
		for (String name : blockPath.split("\\.")) {
			block = block.children.get(name);
			if (block == null) {
				return;
			}
		}
		// Variables are read now, so assign them before parsing. The children's content is moved
		// into this row and cleared.
		block.content.append(render(block, true));
	}

	public String out() {
		// Nothing is consumed, so out() can be called again and gives the same page.
		return render(root, false);
	}

	/**
	 * The block's text with the variables in place and each child's content at its place;
	 * consume empties the children.
	 */
	private String render(Block block, boolean consume) {
		StringBuilder sb = new StringBuilder();
		for (Object part : block.parts) {
			if (part instanceof Block) {
				Block child = (Block) part;
				sb.append(child.content);
				if (consume) {
					child.content.setLength(0);
				}
			} else if (part instanceof Variable) {
				String value = variables.get(((Variable) part).name);
				if (value != null) {
					sb.append(value);
				}
			} else {
				sb.append((String) part);
			}
		}
		return sb.toString();
	}

	private static class Variable {
		final String name;

		Variable(String name) {
			this.name = name;
		}
	}

	private static class Block {
		final String name;
		Block parent;
		/** Text, Variable and Block parts in the order of the source. */
		final List<Object> parts = new ArrayList<Object>();
		final Map<String, Block> children = new HashMap<String, Block>();
		/** What parse has rendered so far and the parent has not taken yet. */
		final StringBuilder content = new StringBuilder();

		Block(String name) {
			this.name = name;
		}

		void addText(String text) {
			Matcher m = VARIABLE.matcher(text);
			int start = 0;
			while (m.find()) {
				// Empty text between variables is not stored.
				if (m.start() > start) {
					parts.add(text.substring(start, m.start()));
				}
				parts.add(new Variable(m.group(1)));
				start = m.end();
			}
			if (start < text.length()) {
				parts.add(text.substring(start));
			}
		}
	}
}
