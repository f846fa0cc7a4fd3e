/*
 * Builds a new array holding two arrays concatenated plus one trailing item, and leaves the inputs
 * unchanged.
 */
package app.listview;

import com.nineoldandroids.animation.Animator;

public class ArrayUtils {

	public static Animator[] appendItem(Animator[] leftHandSide, Animator[] rightHandSide, Animator animator) {

		// Lengths 2 and 3 give 6 slots: left at 0–1, right at 2–4 and animator at 5. A null array
		// throws.
		int length = (leftHandSide.length + rightHandSide.length) + 1;

		Animator[] result = new Animator[length];

		int i = 0;
		int pos = 0;

		for (i = 0; i < leftHandSide.length; i++) {

			result[pos] = leftHandSide[i];
			pos++;
		}

		for (i = 0; i < rightHandSide.length; i++) {

			result[pos] = rightHandSide[i];
			pos++;
		}

		result[result.length - 1] = animator;

		return result;
	}

}
