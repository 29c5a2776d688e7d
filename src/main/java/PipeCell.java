public class PipeCell {
	/**
	 * Bitmask of the pipe directions leaving the cell
	 */
	public int pipeBits;

	/**
	 * Pair the cell currently belongs to, 0 if none
	 */
	public int pairId;

	/**
	 * Whether the cell is an endpoint of a pair
	 */
	public boolean endpoint;

	/**
	 * Shows whether a cell has changed since last repaint
	 */
	public boolean dirty;

	/**
	 * Clears pipes, pair and endpoint status, and marks the cell dirty so that it is repainted
	 * empty.
	 */
	public void reset() {
		pipeBits = PipeGame.BITS_NONE;
		pairId = PipeGame.BITS_NONE;
		endpoint = false;
		dirty = true;
	}

	/**
	 * Assigns a pair to the cell unless it is an endpoint, and marks the cell
	 * dirty on change.
	 * 
	 * @param pairId
	 *            the pair to assign
	 * @return the pair assigned to a cell
	 */
	public int assignPair(int pairId) {
		// Endpoints keep their pair here; only setEndpoint or reset changes it.
		if (this.pairId != pairId && !endpoint) {
			this.pairId = pairId;
			dirty = true;
		}
		return this.pairId;
	}

	/**
	 * Creates an endpoint.
	 * 
	 * @param pairId
	 *            the pair
	 */
	public void setEndpoint(int pairId) {
		this.pairId = pairId; // hard assign pair ID
		endpoint = true;
	}

	/**
	 * Sets pipe bits of the cell and marks it dirty on change.
	 * 
	 * @param pipeBits
	 *            the new bitmask
	 */
	public void setPipeBits(int pipeBits) {
		if (this.pipeBits != pipeBits) {
			this.pipeBits = pipeBits;

			// A cell left without pipes drops its pair, unless it is an endpoint.
			if (pipeBits == PipeGame.BITS_NONE) {
				assignPair(PipeGame.BITS_NONE);
			}

			dirty = true;
		}
	}
}
