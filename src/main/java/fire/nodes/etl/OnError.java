package fire.nodes.etl;

/**
 * What a node does with a row it cannot process: drop it, drop and log it, or abort the job.
 */
public enum OnError {
	ignore, log, abort;

	public String getName() {
		return name();
	}
}
