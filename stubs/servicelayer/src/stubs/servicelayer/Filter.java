/*
 * Part of the Service Layer stand-in (see ServiceLayer): turns an OData $filter into an SQL
 * condition on the entity's columns. Operators: eq, ne, gt, ge, lt, le, and, or, not, parentheses,
 * startswith(field, 'text');
 * operands: a field, a '...' string (quotes doubled inside), a number or null. Values become
 * parameters of the statement, with the entity's enum names turned into their column codes.
 */
package stubs.servicelayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Filter
{
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)(?![\\w.])|([(),])|([\\w/]+))");
	private static final Map<String, String> OPERATORS = Map.of("eq", "=", "ne", "<>", "gt", ">", "ge", ">=", "lt", "<", "le", "<=");

	private final Entities.Entity entity;
	private final String alias;
	private final List<String> tokens = new ArrayList<>();
	private int pos;
	final List<Object> params = new ArrayList<>();

	private Filter(Entities.Entity entity, String alias, String filter)
	{
		this.entity = entity;
		this.alias = alias;
		Matcher m = TOKEN.matcher(filter);
		int end = 0;
		while (end < filter.length() && m.find(end) && m.start() == end)
		{
			tokens.add(m.group().trim());
			end = m.end();
		}
		if (!filter.substring(end).isBlank())
			throw new SlException(400, "-1000", "Invalid $filter near: " + filter.substring(end).trim());
	}

	/** The SQL condition; its parameters are added to params. */
	static String toSql(Entities.Entity entity, String alias, String filter, List<Object> params)
	{
		Filter f = new Filter(entity, alias, filter);
		String sql = f.or();
		if (f.pos < f.tokens.size())
			throw new SlException(400, "-1000", "Invalid $filter near: " + f.tokens.get(f.pos));
		params.addAll(f.params);
		return sql;
	}

	private String next()
	{
		if (pos >= tokens.size())
			throw new SlException(400, "-1000", "Incomplete $filter");
		return tokens.get(pos++);
	}

	private boolean take(String word)
	{
		if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word))
		{
			pos++;
			return true;
		}
		return false;
	}

	private String or()
	{
		String sql = and();
		while (take("or"))
			sql = "(" + sql + " or " + and() + ")";
		return sql;
	}

	private String and()
	{
		String sql = not();
		while (take("and"))
			sql = "(" + sql + " and " + not() + ")";
		return sql;
	}

	private String not()
	{
		if (take("not"))
			return "not " + not();
		if (take("("))
		{
			String sql = or();
			if (!take(")"))
				throw new SlException(400, "-1000", "Missing ) in $filter");
			return "(" + sql + ")";
		}
		if (take("startswith"))
		{
			if (!take("("))
				throw new SlException(400, "-1000", "Missing ( after startswith in $filter");
			String column = alias + ".\"" + field(next()).column + "\"";
			String prefix = take(",") ? next() : "";
			if (!prefix.startsWith("'") || !take(")"))
				throw new SlException(400, "-1000", "startswith takes a field and a string in $filter");
			params.add(prefix.substring(1, prefix.length() - 1).replace("''", "'").replaceAll("[\\\\%_]", "\\\\$0") + "%");
			return column + " like ?";
		}
		String name = next();
		Entities.Field field = field(name);
		String op = OPERATORS.get(next().toLowerCase());
		if (op == null)
			throw new SlException(400, "-1000", "Unknown operator in $filter after " + name);
		String value = next();
		String column = alias + ".\"" + field.column + "\"";
		if (value.equals("null"))
		{
			if (!op.equals("=") && !op.equals("<>"))
				throw new SlException(400, "-1000", "null compares only with eq or ne");
			return column + (op.equals("=") ? " is null" : " is not null");
		}
		Object param;
		if (value.startsWith("'"))
		{
			String text = value.substring(1, value.length() - 1).replace("''", "'");
			param = field.toDb.getOrDefault(text, text);
		}
		else if (value.matches("-?[\\d.]+"))
			param = new java.math.BigDecimal(value);
		else
			throw new SlException(400, "-1000", "Invalid value in $filter: " + value);
		params.add(param);
		// As in OData, a field that is null differs from every value.
		return op.equals("<>") ? "(" + column + " <> ? or " + column + " is null)" : column + " " + op + " ?";
	}

	private Entities.Field field(String name)
	{
		Entities.Field field = entity.field(name);
		if (field == null)
			throw new SlException(400, "-1000", "Property '" + name + "' of '" + entity.name + "' is invalid");
		return field;
	}
}
