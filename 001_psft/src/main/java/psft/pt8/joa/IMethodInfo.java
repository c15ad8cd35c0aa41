package psft.pt8.joa;

/**
 * Method of a class in a namespace.
 */
public interface IMethodInfo
{
	public String getName();
	public TypeTag getReturnType();
	public int getArgumentCount();
	public TypeTag getArgumentType(int nIndex);
}
