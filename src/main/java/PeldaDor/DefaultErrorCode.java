/*
 * Error code object whose constructor sets the inherited code to 161.
 */
package PeldaDor;

class DefaultErrorCode extends ErrorCodeBase
{
	public DefaultErrorCode()
	{
		code = 161;
	}
}
