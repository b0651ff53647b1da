// Stand-in for the online high-score service the game submits to: it keeps the submitted scores
// for this run of the program and lists them, highest first.
package scores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScoreService {
	private static final List<Integer> scores = new ArrayList<Integer>();

	public static synchronized void submit(int score) {
		scores.add(score);
		Collections.sort(scores, Collections.reverseOrder());
	}

	public static synchronized List<Integer> getScores() {
		return new ArrayList<Integer>(scores);
	}
}
