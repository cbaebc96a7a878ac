package PeldaDor;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpReplaceFunction extends BuiltinFunction {

	public RegexpReplaceFunction() {
		super("REGEXP_REPLACE", Types.VARCHAR, 2, 6);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args)
			throws Exception {
		checkArgs(args);
		String seq = StringUtil.orEmpty(ValueConverter.convert(
				args[0], (String) null));
		String match = ValueConverter.convert(args[1], (String) null);
		if (StringUtil.isEmpty(seq) || StringUtil.isEmpty(match)) {
			return null;
		}
		String replace = "";
		int pos = 1;
		int occur = 0;
		int flags = 0;
		int countArgs = args.length;
		if (countArgs > 2 && !this.isNull(args[2])) {
			replace = this.escapeReplacement(ValueConverter.convert(
					args[2], ""));
		}
		if (countArgs > 3 && !this.isNull(args[3])) {
			pos = ValueConverter.convert(args[3], 1);
		}
		if (countArgs > 4 && !this.isNull(args[4])) {
			occur = ValueConverter.convert(args[4], 0);
		}
		if (countArgs > 5 && !this.isNull(args[5])) {
			flags = this.toMatchFlags(ValueConverter.convert(args[5], "c"));
		}
		StringBuffer towrite = new StringBuffer();
		if (pos < 1 || pos - 1 > seq.length()) {
			throw ErrorFactory
					.create("Function", ErrorFactory
							.message("Position is out of range for the expression."),
							new Object[0]);
		}
		if (pos > 1) {
			towrite.append(seq, 0, pos - 1);
			seq = seq.substring(pos - 1);
		}
		Pattern p = Pattern.compile(match, flags);
		Matcher m = p.matcher(seq);
		int matchCount = 0;
		while (m.find()) {
			++matchCount;
			if (occur != 0 && matchCount != occur) {
				m.appendReplacement(towrite,
						Matcher.quoteReplacement(m.group()));
				continue;
			}
			m.appendReplacement(towrite, replace);
			if (occur > 0) {
				break;
			}
		}
		m.appendTail(towrite);
		return towrite.toString();
	}

	private String escapeReplacement(String replace) {
		if (StringUtil.isEmpty(replace)) {
			return replace;
		}
		StringBuilder replacement = new StringBuilder();
		int len = replace.length();
		int i = 0;
		while (i < len) {
			char c = replace.charAt(i);
			if (c >= '\u0001' && c <= '\t') {
				replacement.append('$').append((char) (48 + c));
			} else if (c == '\\' && i + 1 < len) {
				char n = replace.charAt(i + 1);
				++i;
				switch (n) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9': {
					replacement.append('$').append(n);
					break;
				}
				case '\\': {
					replacement.append("\\\\");
					break;
				}
				case 't': {
					replacement.append('\t');
					break;
				}
				case 'n': {
					replacement.append('\n');
					break;
				}
				case 'r': {
					replacement.append('\r');
					break;
				}
				default: {
					replacement.append("\\\\").append(n == '$' ? "\\$" : String.valueOf(n));
					break;
				}
				}
			} else if (c == '$' || c == '\\') {
				replacement.append('\\').append(c);
			} else {
				replacement.append(c);
			}
			++i;
		}
		return replacement.toString();
	}

	private int toMatchFlags(String matchType) throws FunctionException {
		if (matchType == null) {
			return 0;
		}
		int flags = 0;
		int i = 0;
		while (i < matchType.length()) {
			char c = matchType.charAt(i);
			switch (c) {
			case 'i': {
				flags |= Pattern.CASE_INSENSITIVE;
				break;
			}
			case 'c': {
				break;
			}
			case 'm': {
				flags |= Pattern.MULTILINE;
				break;
			}
			case 'x': {
				flags |= Pattern.COMMENTS;
				break;
			}
			case 'n': {
				flags |= Pattern.DOTALL;
				break;
			}
			default: {
				throw ErrorFactory
						.create("Function",
								ErrorFactory
										.message("Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.",
												"" + c), new Object[0]);
			}
			}
			++i;
		}
		return flags;
	}
}
