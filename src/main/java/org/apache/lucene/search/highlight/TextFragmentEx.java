package org.apache.lucene.search.highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

/**
 * Low-level class used to record information about a section of a document
 * with a score.
 *
 * {@link TextFragment} subclass that preserves offsets in the original text and tokens offsets.
 *
 */
public class TextFragmentEx extends TextFragment {

	/** Start offset in original text. */
	int originalStart = 0;

	/** End offset in original text. */
	int originalEnd = 0;

	/**
	 * Positions are relative to markedUpText and kept in ascending order.
	 */
	List<MarkedUpToken> markedUpTokens = new ArrayList<>();

	public TextFragmentEx(CharSequence markedUpText, int textStartPos, int fragNum) {
		super(markedUpText, textStartPos, fragNum);
	}

	final public CharSequence getMarkedUpTextPart() {
		return markedUpText;
	}

	/**
	 * @return index of the fragment start in the marked up text fragments.
	 * @see #getMarkedUpTextPart()
	 */
	final public int getStartPosInMarkedUpText() {
		return textStartPos;
	}

	/**
	 * @return index of the fragment end in the marked up text fragments.
	 * @see #getMarkedUpTextPart()
	 */
	final public int getEndPosInMarkedUpText() {
		return textEndPos;
	}

	/**
	 * @return index of the fragment start in the source text.
	 */
	final public int getOriginalStart() {
		return originalStart;
	}

	/**
	 * @return index of the fragment end in the source text.
	 */
	final public int getOriginalEnd() {
		return originalEnd;
	}

	/**
	 * @return the fragment length in the original text.
	 */
	final public int lengthInOriginalText() {
		return originalEnd - originalStart;
	}

	/**
	 * @return marked up text fragment length
	 */
	final public int lengthInMarkedUpText() {
		return textEndPos - textStartPos;
	}

	/**
	 * Merges adjacent document text fragments.
	 */
	public void merge(TextFragmentEx frag2)
	{
		// Same builder by identity: positions already refer to the shared text, so only the end
		// moves.
		if (markedUpText == frag2.markedUpText) {
			textEndPos = frag2.textEndPos;
			markedUpTokens.addAll(frag2.markedUpTokens);
		} else {
			// Otherwise both slices are copied into a new builder and token positions are rebased.
			// A frag2 slice starting at 10, after a 30-char first part, moves a token at 12 to 32.
			StringBuilder newText = new StringBuilder(lengthInMarkedUpText() + frag2.lengthInMarkedUpText());
			newText.append(markedUpText, textStartPos, textEndPos);
			int frag2Offset = newText.length();
			newText.append(frag2.markedUpText, frag2.textStartPos, frag2.textEndPos);
			// When textStartPos is 0, this fragment's positions are already relative to the new
			// text.
			if (textStartPos > 0) {
				for (int i = 0; i < markedUpTokens.size(); i++) {
					MarkedUpToken t = markedUpTokens.get(i);
					markedUpTokens.set(i, new MarkedUpToken(
							t.start - textStartPos, t.end - textStartPos));
				}
			}
			for (int i = 0; i < frag2.markedUpTokens.size(); i++) {
				MarkedUpToken t = frag2.markedUpTokens.get(i);
				t = new MarkedUpToken(
						t.start - frag2.textStartPos + frag2Offset,
						t.end - frag2.textStartPos + frag2Offset);
				markedUpTokens.add(t);
			}
			textStartPos = 0;
			textEndPos = newText.length();
			markedUpText = newText;
		}
		// Assumes frag2 is the later fragment. The merged score is the higher of the two.
		originalEnd = frag2.originalEnd;
		score = Math.max(score, frag2.score);
	}

	/**
	 * Splits text fragment by the delimiter.
	 *
	 * @param delimiter text pieces separator in original text position.
	 * NOTE: not related with the general fragmentation logic for position indexing and highlighting,
	 * i.e. the splitted text will be anyway copied in one resulted text excerpt.
	 *
	 * @return splitted elements or a single element
	 */
	public TextFragmentEx[] tryToSplit(String delimiter, String originalText) {
		String text = markedUpText.toString();
		int im = text.indexOf(delimiter, textStartPos);
		// Searched only inside this fragment's range. If not found, the fragment is returned
		// unchanged.
		if (im < 0 || im >= textEndPos) {
			return new TextFragmentEx[] {this};
		}
		int frag2StartPos = skipLeftSpaces(text, im + delimiter.length(), textEndPos);
		int frag1EndPos = skipRightSpaces(text, textStartPos, im);
		// Searched separately in the original text, and both searches must succeed to split.
		int io = originalText.indexOf(delimiter, originalStart);
		if (io < 0 || io >= originalEnd) {
			return new TextFragmentEx[] {this};
		}
		int frag2OriginalStart = skipLeftSpaces(originalText, io + delimiter.length(), originalEnd);
		int frag1OriginalEnd = skipRightSpaces(originalText, originalStart, io);
		// Both parts share the same text and fragNum.
		TextFragmentEx frag1 = new TextFragmentEx(text, textStartPos, fragNum);
		frag1.textEndPos = frag1EndPos;
		frag1.score = score;
		frag1.originalStart = originalStart;
		frag1.originalEnd = frag1OriginalEnd;
		for (MarkedUpToken t: markedUpTokens) {
			// A token spanning the delimiter goes to neither part.
			if (t.end <= frag1.textEndPos) {
				frag1.markedUpTokens.add(t);
			}
		}
		TextFragmentEx frag2 = new TextFragmentEx(text, frag2StartPos, fragNum);
		frag2.textEndPos = textEndPos;
		frag2.score = score;
		frag2.originalStart = frag2OriginalStart;
		frag2.originalEnd = originalEnd;
		for (MarkedUpToken t: markedUpTokens) {
			if (t.start >= frag2.textStartPos) {
				frag2.markedUpTokens.add(t);
			}
		}
		return new TextFragmentEx[] {frag1, frag2};
	}

	/**
	 * Checks if this fragment immediately follows the other.
	 */
	public boolean follows(TextFragmentEx fragment) {
		// True only when this fragment starts exactly where the other ends.
		return originalStart == fragment.originalEnd;
	}

	/**
	 * Completely clears text
	 */
	public void clear() {
		textEndPos = 0;
		textStartPos = 0;
		originalEnd = 0;
		originalStart = 0;
		// After clear, isEmpty is true, so the fragment is filtered out of results.
		markedUpText = "";
	}

	/**
	 * @return is the fragment a blank substring
	 */
	public boolean isEmpty() {
		return markedUpText.length() == 0 || originalStart == originalEnd || textStartPos == textEndPos;
	}

	public static boolean isNullOrEmpty(TextFragmentEx fr) {
		return fr == null || fr.isEmpty();
	}

	/**
	 * @return the markedUpTokens count
	 */
	public int getMarkedUpTokenCount() {
		return markedUpTokens.size();
	}

	/**
	 * @return contained marked up tokens
	 */
	public Enumeration<MarkedUpToken> getMarkedUpTokens() {
		return Collections.enumeration(markedUpTokens);
	}

	/**
	 * Process all cleared (without special tags) tokens
	 * @param nextToken the processor
	 */
	public void forAllTokens(int openTagLen, int closeTagLen, Consumer<String> nextToken) {
		for (MarkedUpToken t: markedUpTokens) {
			nextToken.accept(t.getCleanToken(markedUpText, openTagLen, closeTagLen));
		}
	}

	/**
	 * @return the first marked up token or null
	 */
	public MarkedUpToken getFirstMarkedUpToken() {
		return markedUpTokens.isEmpty() ? null : markedUpTokens.get(0);
	}

	/**
	 * @return the last marked up token or null
	 */
	public MarkedUpToken getLastMarkedUpToken() {
		return markedUpTokens.isEmpty() ? null : markedUpTokens.get(markedUpTokens.size() - 1);
	}

	/**
	 * @return position after the last visible char from right;
	 * iRight in case the presented interval has no visible chars.
	 */
	protected final int skipRightSpaces(String text, int iLeft, int iRight) {
		int i = iRight;
		// Examined from iRight - 1 down to iLeft. For iLeft 5, iRight 9 and a non-space only at 5,
		// the result is 6.
		while (--i >= iLeft) {
			char sym = text.charAt(i);
			if (!Character.isWhitespace(sym)) {
				return i + 1;
			}
		}
		return iRight;
	}

	/**
	 * @return position of the first visible char from left;
	 * iRight in case the presented interval has no visible chars.
	 */
	protected final int skipLeftSpaces(String text, int iLeft, int iRight) {
		// Returns iRight when the whole range is whitespace.
		int i = iLeft;
		for ( ; i < iRight; ++i) {
			char sym = text.charAt(i);
			if (!Character.isWhitespace(sym)) {
				return i;
			}
		}
		return i;
	}

}
