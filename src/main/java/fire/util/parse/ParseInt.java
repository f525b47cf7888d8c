package fire.util.parse;

public class ParseInt {

	// comma separated values, e.g. "2,3"; null or blank gives an empty array
	public static int[] toIntArray(String str) {
		if (str == null || str.trim().length() == 0)
			return new int[0];
		String[] arr = str.split(",");
		int[] result = new int[arr.length];
		for (int i = 0; i < arr.length; i++)
			result[i] = Integer.parseInt(arr[i].trim());
		return result;
	}
}
