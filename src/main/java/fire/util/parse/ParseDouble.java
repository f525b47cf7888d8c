package fire.util.parse;

public class ParseDouble {

	// comma separated values, e.g. "2,3"; null or blank gives an empty array
	public static double[] toDoubleArray(String str) {
		if (str == null || str.trim().length() == 0)
			return new double[0];
		String[] arr = str.split(",");
		double[] result = new double[arr.length];
		for (int i = 0; i < arr.length; i++)
			result[i] = Double.parseDouble(arr[i].trim());
		return result;
	}
}
