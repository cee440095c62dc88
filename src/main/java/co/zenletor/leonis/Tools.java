/*
 * Converts a String or Integer argument to an Integer; any other object, or null, gives null.
 */
package co.zenletor.leonis;

public class Tools {

	//オブジェクトを指定して整数を返す
	public static Integer getIntWithObject(Object arg)
	{
		Integer ans = null;
		if (arg instanceof String) {
			ans = Integer.parseInt((String)arg);
		} else if (arg instanceof Integer) {
			ans = (Integer)arg;
		}
		return ans;
	}
	
}
