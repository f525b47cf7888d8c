package fire.samplecode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a program in its own JVM (the sample programs make their own SparkContext), with the
 * flags of .mvn/jvm.config, this test's classpath and the working directory given.
 */
public class ChildJvm {

	public static Process start(File dir, String mainClass, String... jvmProps) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(Arrays.asList(new String(Files.readAllBytes(Paths.get(".mvn/jvm.config"))).trim().split("\\s+")));
		cmd.addAll(Arrays.asList(jvmProps));
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().put("SPARK_LOCAL_IP", "127.0.0.1");
		return pb.start();
	}

	// runs the program to its end (at most the seconds given) and returns its output
	public static String run(File dir, int seconds, String mainClass) throws Exception {
		Process p = start(dir, mainClass);
		File log = new File(dir, "child.log");
		Thread copy = new Thread(() -> {
			try {
				Files.copy(p.getInputStream(), log.toPath());
			} catch (Exception e) {
			}
		});
		copy.start();
		boolean ended = p.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
		p.destroyForcibly();
		copy.join(5000);
		if (!ended)
			throw new AssertionError(mainClass + " did not end in " + seconds + " s");
		return new String(Files.readAllBytes(log.toPath()));
	}

	public static File copyData(File dir, String... files) throws Exception {
		for (String f : files) {
			File to = new File(dir, f);
			to.getParentFile().mkdirs();
			Files.copy(Paths.get(f), to.toPath());
		}
		return dir;
	}
}
