/*
 * Translates an ExecResult by visiting it with the inherited visitor.
 */
package PeldaDor;

class StatementTranslator extends StatementVisitor {

	@Override
	protected void translate(ExecResult result) throws Exception {
		visit(result);
	}

}
