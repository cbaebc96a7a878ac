/*
 * TEXT_ENCODE built-in function that takes exactly two arguments and returns binary data. It
 * encodes its string argument with the charset named by its second argument.
 */
package PeldaDor;

import java.nio.charset.Charset;
import java.sql.Types;

public class TextEncodeFunction extends BuiltinFunction {

	public TextEncodeFunction() {
		super("TEXT_ENCODE", Types.VARBINARY, 2, 2);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args)
			throws Exception {
		checkArgs(args);
		// A null in either argument yields an empty byte array, not null.
		if (this.isNull(args[0]) || this.isNull(args[1])) {
			return new byte[0];
		}
		if (!(args[0] instanceof String)) {
			throw ErrorFactory.create(new ErrorInfo.Builder()
					.code(0x50004)
					.message("TEXT_ENCODE requires a String as the first input.")
					.build());
		}
		// A char array given as the charset name is converted to a String and written back into
		// the argument array.
		if (args[1] instanceof char[]) {
			args[1] = new String((char[]) args[1]);
		}
		if (!(args[1] instanceof String)) {
			throw ErrorFactory.create(new ErrorInfo.Builder()
					.code(0x50004)
					.message("TEXT_ENCODE requires a Charset name as the second input.")
					.build());
		}
		// Charset.forName throws for an illegal or unsupported charset name.
		final Charset charset = Charset.forName((String) args[1]);
		return new TextCodec().encode(args[0], charset, new byte[0]);
	}
}
