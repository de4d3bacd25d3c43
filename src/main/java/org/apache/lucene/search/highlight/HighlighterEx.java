package org.apache.lucene.search.highlight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.PriorityQueue;

/**
 * Flexible and big documents compatible Highlighter.
 * See {@link HighlighterParams} for options details.
 */
public class HighlighterEx {

	/**
	 * The query to highlight.
	 */
	public final Query query;

	/**
	 * The analyzer to use with text as keywords (additionally at corresponding index reader).
	 */
	public final Analyzer textAnalyzer;

	protected final HighlighterParams params;

	protected final Formatter formatter;

	protected final Encoder encoder;

	/**
	 * Create a highlighter with the specified query and analyzer,
	 * to determine if text piece relates to the query (document field subset)
	 *
	 * @param params highlighter params, see {@link HighlighterParams} for details
	 * @param analyzer the analyzer that will be used to split <code>text</code> into chunks, cannot be null
	 * @param query query to highlight matching text pieces, cannot be null
	 * @param encoder encoder that will be used to encode text fragment
	 */
	public HighlighterEx(HighlighterParams params, Analyzer analyzer,
	        Query query, Encoder encoder)
	{
		this(params, analyzer, query, encoder, null);
	}

	/**
	 * Create a highlighter with the specified query, analyzer and formatter,
	 * to determine if text piece relates to the query (document field subset)
	 *
	 * @param params highlighter params, see {@link HighlighterParams} for details
	 * @param analyzer the analyzer that will be used to split <code>text</code> into chunks, cannot be null
	 * @param query query to highlight matching text pieces, cannot be null
	 * @param encoder encoder that will be used to encode text fragment
	 * @param formatter optional term formatter
	 */
	public HighlighterEx(HighlighterParams params, Analyzer analyzer,
			Query query, Encoder encoder, Formatter formatter)
	{
		if (formatter == null) {
			formatter = new SimpleHTMLFormatter();
		}
		if (encoder == null) {
			encoder = new DefaultEncoder();
		}
		this.query = Objects.requireNonNull(query, "The query is required.");
		this.textAnalyzer = Objects.requireNonNull(analyzer, "The analyzer is required.");
		// Cloned so that the minimum clamp below and any later change to the caller's object stay
		// separate. A null params fails here with NullPointerException.
		this.params = params.clone();
		this.formatter = formatter;
		this.encoder = encoder;

		// Values below the minimum are raised to it. For example, 500 becomes 1024.
		if (this.params.maxDocCharsToAnalyze < HighlighterParams.MIN_MAX_CHARS_TO_ANALYZE) {
			this.params.maxDocCharsToAnalyze = HighlighterParams.MIN_MAX_CHARS_TO_ANALYZE;
		}
	}

	/**
	 * Create default query term scorer for the highlighter.
	 * Override to create your own scorers.
	 *
	 * @param params runtime highlighter params
	 * @param indexReader  to read term vectors
	 * @param docNum text and payload source
	 * @return scorer to be used by the highlighter
	 * @throws IOException
	 */
	public Scorer createScorer(HighlighterParams params, IndexReader indexReader, int docNum) throws IOException {
		QueryScorer scorer = new QueryScorer(query, params.field);
		// The scorer uses the same character limit as the collector, so both stop at the same
		// point in the text.
		scorer.setMaxDocCharsToAnalyze(params.maxDocCharsToAnalyze);
		return scorer;
	}

	/**
	 * Create default fragmentizer for the highlighter.
	 * Override to create your own fragmentizers.
	 *
	 * @param fragmentSize in original text symbols
	 */
	public Fragmenter createFragmenter(int fragmentSize) {
		return new SimpleFragmenter(fragmentSize);
	}

	//===================================================================
	//========================  HIGHLIGHT TEXT   ========================
	//===================================================================
	/**
	 * Highlights chosen termPositions fields of the source text.
	 * @param indexReader  to read term vectors
	 * @param docNum text and payload source
	 * @param text text to highlight terms
	 * @return highlighted text fragments (between 0 and maxNumFragments number)
	 * @throws IOException
	 */
	public TextFragmentEx[] getBestTextFragments(IndexReader indexReader, int docNum, String text)
			throws IOException	{
		// One collector per call. It holds the state of a single pass over the token stream.
		FragmentCollector collector = new FragmentCollector(indexReader, docNum, text);
		try {
			return collector.collectBestFragments();
		}
		finally {
			// Runs even when collection throws, so the token stream is always ended and closed.
			collector.close();
		}
	}

	/**
	 * Base implementation of fragment finder and formatter.
	 * Overriding methods should not change the result state of the inherited
	 * fields like {@link #docFrags}, {@link #bestFragments} etc.
	 *
	 */
	protected class FragmentCollector
	{
		protected TokenStream tokenStream;

		protected String text;

		protected List<TextFragmentEx> docFrags = new ArrayList<>();

		protected OffsetAttribute offsetAtt;

		protected int lastEndOffset = 0;

		protected TokenGroup tokenGroup;

		protected Scorer scorer;

		protected final Fragmenter fragmenter;

		protected TextFragmentEx[] bestFragments = null;

		protected final int maxDocCharsToAnalyze;

		protected FragmentCollector(IndexReader indexReader, int docNum, String text) throws IOException {
			this.text = Objects.requireNonNull(text);

			tokenStream = createTokenStream(indexReader, docNum, text);
			offsetAtt = tokenStream.addAttribute(OffsetAttribute.class);

			scorer = createScorer(params, indexReader, docNum);

			TokenStream newStream = scorer.init(tokenStream);
			if (newStream != null) {
				tokenStream = newStream;
			}

			fragmenter = createFragmenter(params.fragmentSize);
			// Started on the stream returned by the scorer, so the fragmenter sees the same tokens
			// the loop consumes.
			fragmenter.start(text, tokenStream);

			tokenGroup = new TokenGroup(tokenStream);
			// The effective limit is the smaller of text length and the configured limit. A
			// 300-char text with limit 51200 gives 300.
			maxDocCharsToAnalyze = Math.min(text.length(), params.maxDocCharsToAnalyze);
		}

		/**
		 * Highlights chosen termPositions fields of the source text.
		 *
		 * @return highlighted text array prepared for merging into result string
		 * @throws IOException
		 */
		public TextFragmentEx[] collectBestFragments() throws IOException
		{
			// The result is cached. A second call returns the same array and never touches the
			// already consumed stream.
			if (bestFragments != null) return bestFragments;
			// The TokenStream contract requires reset before the first incrementToken.
			tokenStream.reset();
			StringBuilder newFragmentText = new StringBuilder();
			TextFragmentEx newFrag = startFragment(newFragmentText);
			while (nextToken())
			{
				// A group is flushed only once a token arrives that does not overlap it, so
				// overlapping tokens are marked up once as a unit.
				if ((tokenGroup.getNumTokens() > 0) && (tokenGroup.isDistinct()))
				{
					//the current token is distinct from previous tokens -
					// markup the cached token group info
					applyTokenGroup(newFrag, newFragmentText);

					if (fragmenter.isNewFragment())
					{
						//the token group exceeded fragment size - close the current fragment and prepare for next
						newFrag.setScore(scorer.getFragmentScore());
						// Each fragment gets its own builder. TextFragmentEx.merge compares
						// builders by identity, so it copies text when fragments from here are
						// merged.
						newFragmentText = new StringBuilder();
						newFrag = startFragment(newFragmentText);
					}
				}
				//add term token to the token group
				//so we know the position to start a terminal text fragment
				//from
				tokenGroup.addToken(scorer.getTokenScore());
			}

			//finish up the last token group
			newFrag.setScore(scorer.getFragmentScore());
			if (tokenGroup.getNumTokens() > 0) {
				applyTokenGroup(newFrag, newFragmentText);
			}
			//get rest of text and remnant of the stream
			if ((lastEndOffset < text.length()) && (text.length() <= params.maxDocCharsToAnalyze))
			{
				// The tail is appended only when the whole text fits in the limit. Text past
				// the limit never appears in any fragment.
				String tail = text.substring(lastEndOffset);
				newFragmentText.append(encoder.encodeText(tail));
				newFrag.originalEnd = text.length();
				newFrag.textEndPos = newFragmentText.length();
			}

			// Holds at most maxNumFragments entries. Lower-scoring fragments fall out.
			FragmentQueue sortedFrags = sortFragmentsByScoring(docFrags);

			TextFragmentEx frag[] = new TextFragmentEx[sortedFrags.size()];

			// pop returns the lowest entry first, so filling from the end leaves the array in
			// descending score order.
			for (int i = frag.length - 1; i >= 0; i--) {
				frag[i] = sortedFrags.pop();
			}

			if (params.mergeContiguousFragments) {
				// Merging leaves null slots, which the copy compacts away.
				if (mergeContiguousFragments(frag) > 0) {
					frag = copySignificantFragments(frag);
				}
			}

			int clearedFrags = 0;
			for (TextFragmentEx fr : frag) {
				// A return of -1 means the fragment was cleared. Cleared and zero-score fragments
				// are removed below, whether or not a merge ran.
				if (adjustFragmentBounds(text, fr) < 0 || fr.getScore() <= 0) {
					clearedFrags++;
				}
			}
			if (clearedFrags > 0) {
				frag = copySignificantFragments(frag);
			}

			bestFragments = frag;

			return frag;
		}

		/** Starts new text fragment, placed between the markup tokens. */
		protected TextFragmentEx startFragment(StringBuilder text) {
			// fragNum is the index in docFrags. FragmentQueue uses it to break score ties.
			TextFragmentEx newFrag = new TextFragmentEx(text, text.length(), docFrags.size());
			scorer.startFragment(newFrag);
			docFrags.add(newFrag);
			return newFrag;
		}

		protected boolean nextToken() throws IOException {
			// Stops at the first token past the limit. No later token is read, even one with
			// smaller offsets.
			return tokenStream.incrementToken() && !currentTokenIsOutOfBounds();
		}

		protected boolean currentTokenIsOutOfBounds() {
			// A token that starts inside the limit but ends past it also stops the loop. With a
			// limit of 1024, a token at 1020-1028 ends collection.
			return (offsetAtt.endOffset()>maxDocCharsToAnalyze)||(offsetAtt.startOffset()>=maxDocCharsToAnalyze);
		}

		/**
		 * Adds next tokens to the current text fragment.
		 * @param newFragment
		 * @param newFragmentText
		 */
		protected void applyTokenGroup(TextFragmentEx newFragment, StringBuilder newFragmentText) {
			int startOffset = tokenGroup.getStartOffset();
			int endOffset = tokenGroup.getEndOffset();
			String tokenText = text.substring(startOffset, endOffset);
			String encodedText = encoder.encodeText(tokenText);
			String markedUpText = formatter.highlightTerm(encodedText, tokenGroup);
			// Counts as marked up when the formatter added markup or the group scored.
			boolean isMarkedUp = markedUpText.length() > encodedText.length()
					|| tokenGroup.getTotalScore() > 0;

			// Set once, for a fresh fragment. The first fragment gets min(x, 0) = 0 and includes
			// leading text. A later one starts at lastEndOffset: with a previous group ending at
			// 40 and a token at 45, it starts at 40.
			if (newFragment.originalStart == 0 && newFragment.isEmpty()) {
				newFragment.originalStart = Math.min(startOffset, lastEndOffset);
			}

			// replace stripped stuff between last token and the current with
			// encoded equivalent

			if (startOffset > lastEndOffset)
			{
				// The gap is encoded the same way as tokens, so the marked-up text stays
				// consistent with the original offsets.
				String space = text.substring(lastEndOffset, startOffset);
				space = clearSomeSpacesBetweenTokenGroups(space);

				String encodedSpace = encoder.encodeText(space);
				newFragmentText.append(encodedSpace);
			}

			// Recorded after the gap, so the MarkedUpToken covers only the term and its markup.
			int tokenStart = newFragmentText.length();

			newFragmentText.append(markedUpText);
			// max keeps lastEndOffset from moving backwards when a group ends before an earlier
			// one.
			lastEndOffset = Math.max(endOffset, lastEndOffset);

			newFragment.originalEnd = lastEndOffset;
			newFragment.textEndPos = newFragmentText.length();

			if (isMarkedUp) {
				newFragment.markedUpTokens.add(
						new MarkedUpToken(tokenStart, newFragment.textEndPos));
			}

			tokenGroup.clear();
		}

		/**
		 * Remove non-value fragments from the result array.
		 * @param frags the fragments
		 * @return new array with copies of the value fragments.
		 */
		protected TextFragmentEx[] copySignificantFragments(TextFragmentEx[] frags) {
			ArrayList<TextFragmentEx> copy = new ArrayList<>(frags.length);
			for (int i = 0; i < frags.length; i++) {
				TextFragmentEx fr = frags[i];
				// Drops nulls left by merging, cleared fragments and zero-score fragments.
				if (TextFragmentEx.isNullOrEmpty(fr)) {
					continue;
				}
				if (fr.getScore() <= 0) {
					continue;
				}
				copy.add(frags[i]);
			}
			return copy.toArray(new TextFragmentEx[0]);
		}

		public void close() throws IOException {
			if (tokenStream != null) {
				// end is called before close, as the TokenStream workflow requires. Nulling the
				// field makes a second close do nothing.
				tokenStream.end();
				tokenStream.close();
				tokenStream = null;
			}
		}

	}

	/**
	 * Expand highlighted term's group range to word boundaries and adjust non-whitespace symbols at
	 * text fragment boundaries according to the term phrase.
	 *
	 * @param originalText text string to adjust bounds
	 * @param frag tokens group or text fragment
	 * @return 1 in case bounds are shifted but fragment has a non empty term text inside, 0 if not and
	 *         -1 if not and fragment is empty
	 */
	protected int adjustFragmentBounds(String originalText, TextFragmentEx frag) {
		boolean skipLeft = false, skipRight = false;
		MarkedUpToken first = frag.getFirstMarkedUpToken();
		// A fragment that starts or ends exactly on a marked-up token keeps that bound, so the
		// term itself is never trimmed.
		if (first != null
				&& first.start == frag.textStartPos) {
			skipLeft = true;
		}
		MarkedUpToken last = frag.getLastMarkedUpToken();
		if (last != null
				&& last.end == frag.textEndPos) {
			skipRight = true;
		}
		int newLeft = frag.originalStart, newRight = frag.originalEnd;

		if (!skipLeft) {
			newLeft = adjustFragmentLeftBound(originalText, frag.originalStart, frag.originalEnd);
		}
		if (!skipRight) {
			newRight = adjustFragmentRightBound(originalText, frag.originalStart, frag.originalEnd);
		}
		// Nothing visible is left, so the fragment is cleared and reported as -1.
		if (newLeft >= newRight) {
			frag.clear();
			return -1;
		}
		int newTextStartPos = frag.textStartPos;
		int newTextEndPos = frag.textEndPos;

		boolean adjusted = false;
		if (newLeft > frag.originalStart) {
			// Marked-up positions count encoded characters. The shift is the encoded length of the
			// trimmed text: if a trimmed "&" encodes to 5 characters, textStartPos moves by 5.
			String leftStump = originalText.substring(frag.originalStart, newLeft);
			String encodedStump = encoder.encodeText(leftStump);
			newTextStartPos += encodedStump.length();
			adjusted = true;
		}

		if (newRight < frag.originalEnd) {
			String rightStump = originalText.substring(newRight, frag.originalEnd);
			String encodedStump = encoder.encodeText(rightStump);
			newTextEndPos -= encodedStump.length();
			adjusted = true;
		}

		if (adjusted) {
			frag.textStartPos = newTextStartPos;
			frag.textEndPos = newTextEndPos;
			frag.originalStart = newLeft;
			frag.originalEnd = newRight;
		}
		return adjusted ? 1 : 0;
	}

	/**
	 * Adjusts text fragment start bound symbols to a complete word
	 * preceding the highlighted term
	 *
	 * @param text the source text with all fragments
	 * @param left the left bound of this fragment
	 * @param right the right bound of this fragment
	 * @return position that is greater than equal to left offset but not greater than
	 * 	right one
	 */
	protected int adjustFragmentLeftBound(CharSequence text, int left, int right) {
		// Skips leading characters until one of these: a letter or digit; a zero-width space; or
		// an opening bracket or quote followed by a word, optionally after one space. For "..
		// (word" the result is the index of "(".
		int i = left;
		for (; i < right; ++i) {
			char c = text.charAt(i);

			if (Character.isLetterOrDigit(c)) {
				break;
			}

			if (c == '\u200B') {
				break;
			}

			if (isOpenBracketOrQuote(c)) {
				// keep the bracket or quote when a word follows it, optionally after one space
				int next = i + 1;
				if (next >= right) {
					// A bracket or quote at the end returns right, leaving the fragment empty.
					return right;
				}
				c = text.charAt(next);
				if (Character.isLetterOrDigit(c)) {
					break;
				}

				if (c == ' ') {
					++next;
					if (next >= right) {
						return right;
					}
					c = text.charAt(next);
					if (Character.isLetterOrDigit(c)) {
						break;
					}
				}
			}
		}

		return i;
	}

	protected boolean isOpenBracketOrQuote(char c) {
		return   c == '<'
				|| c == '('
				|| c == '['
				|| c == '{'
				|| c == '\u00AB'
				|| c == '\''
				|| c == '\"';
	}

	/**
	 * Rewinds fragment end till the last not space symbol
	 * @param text the source text with all fragments
	 * @param left the left bound of this fragment
	 * @param right the right bound of this fragment
	 * @return position that is not greater than right offset and not less than
	 * 	left one
	 */
	protected int adjustFragmentRightBound(CharSequence text, int left, int right) {
		// Trims trailing whitespace only. An all-whitespace range returns left.
		int i = right - 1;
		for (; i >= left; --i) {
			char c = text.charAt(i);

			if (!Character.isWhitespace(c))
				break;
		}

		return i + 1;
	}

	/**
	 * Combines adjacent text fragments into a single fragment. It may bring
	 * correct html tags, it may corrupt some of the html tags.
	 *
	 * @param frag array of text fragments
	 * @return number of fragments merged
	 */
	protected int mergeContiguousFragments(TextFragmentEx[] frag) {
		// With zero or one fragment there is nothing to merge.
		if (frag.length <= 1) {
			return 0;
		}
		int mergeCount = 0;
		boolean mergingStillBeingDone;
		// Repeats until a full pass merges nothing, because a merge can create a new contiguous
		// pair.
		do {
			mergingStillBeingDone = false;
			for (int i = 0; i < frag.length; i++) {
				if (TextFragmentEx.isNullOrEmpty(frag[i])) {
					continue;
				}
				for (int x = 0; x < frag.length; x++) {
					if (TextFragmentEx.isNullOrEmpty(frag[x])) {
						continue;
					}
					// Slot i may have been nulled by a merge earlier in this inner loop.
					if (TextFragmentEx.isNullOrEmpty(frag[i])) {
						break;
					}
					if (i == x) {
						continue;
					}

					TextFragmentEx frag1 = null, frag2 = null;
					int frag1Num = 0, frag2Num = 0;
					int bestScoringFragNum, worstScoringFragNum;
					//if blocks are contiguous....
					if (frag[i].follows(frag[x])) {
						frag1 = frag[x];
						frag1Num = x;
						frag2 = frag[i];
						frag2Num = i;
					} else if (frag[x].follows(frag[i])) {
						frag1 = frag[i];
						frag1Num = i;
						frag2 = frag[x];
						frag2Num = x;
					}
					if (frag1 != null)// if they are contiguous...
					{
						if (frag1.getScore() > frag2.getScore()) {
							bestScoringFragNum = frag1Num;
							worstScoringFragNum = frag2Num;
						} else {
							bestScoringFragNum = frag2Num;
							worstScoringFragNum = frag1Num;
						}
						// frag1 is always the earlier fragment. The merged result goes to the
						// better-scoring slot and the other slot is nulled, so array order still
						// roughly follows score.
						frag1.merge(frag2);
						frag[worstScoringFragNum] = null;
						mergingStillBeingDone = true;
						frag[bestScoringFragNum] = frag1;
						++mergeCount;
					}
				}
			}
		} while (mergingStillBeingDone);

		return mergeCount;
	}

	protected TokenStream createTokenStream(IndexReader indexReader, int docNum, String text)
			throws IOException {
		// By default the stored text is re-analyzed under params.field. Override to use
		// newTermsStream instead.
		return textAnalyzer.tokenStream(params.field, text);
	}
	
    /**
     * Creates {@link TokenStream} from document term vector based on offset and position.
     */
    public TokenStream newTermsStream(IndexReader indexReader, int docNum, String fieldName) throws IOException {
        Fields vectors = indexReader.getTermVectors(docNum);
        Terms vector = vectors.terms(fieldName);
        // Limited by the same character count as the collector.
        return new TokenStreamFromTermVector(vector, params.maxDocCharsToAnalyze);
    } 
    
    /**
     * Override method if you need to mitigate br/nbsp/whitespace chars before {@code text.substring()} calls.
     */
    protected String clearSomeSpacesBetweenTokenGroups(String rawSpaces) {
    	// Whatever this returns is encoded into the fragment. Original-text offsets still count
    	// the raw gap.
    	return rawSpaces;
    }
    
	static class FragmentQueue extends PriorityQueue<TextFragmentEx>
	{
		FragmentQueue(int size)
		{
			super(size);
		}

		@Override
		public final boolean lessThan(TextFragmentEx fragA, TextFragmentEx fragB)
		{
			// On equal scores the later fragment counts as lesser, so earlier fragments win ties
			// and survive overflow.
			if (fragA.getScore() == fragB.getScore())
				return fragA.fragNum > fragB.fragNum;
			else
				return fragA.getScore() < fragB.getScore();
		}
	}

	/**
	 * Sort text fragments by their scoring, if any, or by the beginning of highlighter mark.
	 * @param docFrags fragments built during document parsing.
	 * @return sorted fragments queue.
	 */
	protected FragmentQueue sortFragmentsByScoring(List<TextFragmentEx> docFrags) {
		// insertWithOverflow drops the lowest entry once maxNumFragments is reached.
		FragmentQueue fragQueue = new FragmentQueue(params.maxNumFragments);
		for (TextFragmentEx textFragment: docFrags)
		{
			fragQueue.insertWithOverflow(textFragment);
		}
		return fragQueue;
	}

}
