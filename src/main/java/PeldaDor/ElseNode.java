package PeldaDor;

import java.util.Enumeration;

/**
 * This node is the if else.
 *
 */
public class ElseNode implements Visitable {
	// members
	static final Tag ELSE_TAG = new Tag(
			"else",
			"rsb:else",
			"api:else",
			"arc:else");

	// markup information
	private String label = null;
	private TagNode element;

	/**
	 * Construct this object.
	 */
	public ElseNode(TagNode element) throws LocatedException {
		// initialize required value
		this.element = element;

		// The resolved tag name is used in the error messages below.
		label = ELSE_TAG.resolveName(element);

		ParentValidator.validate(this.element);
		// The parent is validated first. This tag is allowed only directly under an if, foreach,
		// choose or when handler.
		if (!(this.element.getParent().handler instanceof IfNode)
				&& !(this.element.getParent().handler instanceof ForEachNode)
				&& !(this.element.getParent().handler instanceof ChooseNode)
				&& !(this.element.getParent().handler instanceof WhenNode)) {
			throw new LocatedException(getLabel(), getLabel() + " can not be used here.", this.element);
		}

		// Null or empty attributes are accepted; any attribute throws.
		if (element.attributes != null && element.attributes.size() != 0) {
			throw new LocatedException(getLabel(), getLabel() + " should not have any attributes.", this.element);
		}
	}

	/**
	 * Raise before event.
	 */
	@Override
	public void accept(BeforeEvent e) throws FunctionException {
		// raise begin event
		e.setPosition(element.position);
		// begin is raised before the children are visited. The finally block raises end even when
		// a child throws. fail is raised only for a FunctionException, which is then rethrown.
		e.begin(this);

		try {
			// element reference
			TagNode element;
			Visitable visit;

			// for each child
			Enumeration contents = this.element.getChildren().elements();
			while (contents.hasMoreElements()) {
				// process child
				element = (TagNode) contents.nextElement();

				visit = (Visitable) element.handler;
				// Children without a handler are skipped.
				if (visit != null)
					visit.accept(e);
			}
		} catch (FunctionException ex) {
			// raise exception
			e.fail(this, ex);

			throw ex;
		} finally {
			// raise end event
			e.end(this);
		}
	}

	/**
	 * Return the label, subclasses should override if required.
	 */
	public String getLabel() {
		return label;
	}
}
