/*
 * Each highlight call builds a one-document in-memory index with term vectors on "body". It then
 * runs HighlighterEx either on re-analysed text or on tokens read from those vectors. The results
 * are compared as describe strings of the form "score original | marked-up". The tests cover
 * marking terms with <B> tags, agreement between the two token sources, token access, splitting at
 * a delimiter, merging of contiguous fragments, best-first capping, the analysis character limit,
 * and trimming under an HTML encoder.
 */
package org.apache.lucene.search.highlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.Test;

public class HighlighterExTest {

	static final Analyzer ANALYZER = new StandardAnalyzer();
	static final Query FOX = new TermQuery(new Term("body", "fox"));

	/** Highlights text, indexed in memory with term vectors, as a caller does. */
	static TextFragmentEx[] highlight(String text, HighlighterParams params, Query query, Encoder encoder,
			boolean fromTermVectors) throws IOException {
		ByteBuffersDirectory directory = new ByteBuffersDirectory();
		FieldType withVectors = new FieldType(TextField.TYPE_NOT_STORED);
		withVectors.setStoreTermVectors(true);
		withVectors.setStoreTermVectorPositions(true);
		withVectors.setStoreTermVectorOffsets(true);
		try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(ANALYZER))) {
			Document doc = new Document();
			doc.add(new Field("body", text, withVectors));
			writer.addDocument(doc);
		}
		try (DirectoryReader reader = DirectoryReader.open(directory)) {
			// fromTermVectors selects an anonymous subclass whose createTokenStream reads the
			// document's term vectors. Everything else about the two paths is the same.
			HighlighterEx highlighter = !fromTermVectors ? new HighlighterEx(params, ANALYZER, query, encoder)
					: new HighlighterEx(params, ANALYZER, query, encoder) {
				@Override
				protected TokenStream createTokenStream(IndexReader indexReader, int docNum, String text)
						throws IOException {
					return newTermsStream(indexReader, docNum, "body");
				}
			};
			return highlighter.getBestTextFragments(reader, 0, text);
		}
	}

	/**
	 * This shortcut changes only fragmentSize from the defaults and highlights the FOX query on
	 * re-analysed text without an encoder.
	 */
	static TextFragmentEx[] highlight(String text, int fragmentSize) throws IOException {
		HighlighterParams params = new HighlighterParams("body");
		params.fragmentSize = fragmentSize;
		return highlight(text, params, FOX, null, false);
	}

	/**
	 * The start and end positions select this fragment's slice of the marked-up text.
	 */
	static String markedUp(TextFragmentEx fragment) {
		return fragment.getMarkedUpTextPart().subSequence(
				fragment.getStartPosInMarkedUpText(), fragment.getEndPosInMarkedUpText()).toString();
	}

	/**
	 * The original offsets index into the unencoded source text, with an exclusive end.
	 */
	static String original(TextFragmentEx fragment, String text) {
		return text.substring(fragment.getOriginalStart(), fragment.getOriginalEnd());
	}

	static String[] describe(TextFragmentEx[] fragments, String text) {
		List<String> all = new ArrayList<>();
		for (TextFragmentEx fragment : fragments) {
			// The float score concatenates as, for example, "1.0".
			all.add(fragment.getScore() + " " + original(fragment, text) + " | " + markedUp(fragment));
		}
		return all.toArray(new String[0]);
	}

	/**
	 * The string is 114 characters, with a "fox" in the first and last sentences and none in the
	 * middle one.
	 */
	static final String TWO_FOXES = "The quick brown fox jumps over the lazy dog. "
			+ "Nothing to see in this middle part of it. Again a fox runs past here.";

	@Test
	public void bestFragmentsMarkUpTermsAtOriginalOffsets() throws IOException {
		// The text is longer than 100 characters, yet one fragment covers all of it, because
		// contiguous fragments merge unless mergeContiguousFragments is turned off.
		TextFragmentEx[] fragments = highlight(TWO_FOXES, 100);
		assertEquals(1, fragments.length);
		assertEquals("The quick brown <B>fox</B> jumps over the lazy dog. "
				+ "Nothing to see in this middle part of it. Again a <B>fox</B> runs past here.",
				markedUp(fragments[0]));
		assertEquals(TWO_FOXES, original(fragments[0], TWO_FOXES));
		assertTrue(fragments[0].getScore() > 0);
	}

	@Test
	public void termVectorsGiveTheSameFragments() throws IOException {
		HighlighterParams params = new HighlighterParams("body");
		params.fragmentSize = 30;
		params.mergeContiguousFragments = false;
		// With 30-character fragments and no merging, only the two fox sentences yield fragments.
		String[] analysed = describe(highlight(TWO_FOXES, params, FOX, null, false), TWO_FOXES);
		assertEquals(2, analysed.length);
		assertArrayEquals(analysed, describe(highlight(TWO_FOXES, params, FOX, null, true), TWO_FOXES));
	}

	@Test
	public void readsMarkedUpTokensOfAFragment() throws IOException {
		TextFragmentEx fragment = highlight("A fox and another fox.", 100)[0];
		CharSequence text = fragment.getMarkedUpTextPart();
		List<MarkedUpToken> tokens = Collections.list(fragment.getMarkedUpTokens());
		assertEquals(2, tokens.size());
		assertEquals(tokens.get(0), fragment.getFirstMarkedUpToken());
		assertEquals(tokens.get(1), fragment.getLastMarkedUpToken());
		assertEquals("<B>fox</B>", tokens.get(1).getMarkedUpToken(text));
		// A token's start indexes the marked-up text, so the prefix before the second fox already
		// contains the first fox's tags.
		assertEquals("A <B>fox</B> and another ", text.subSequence(0, tokens.get(1).start));
		List<String> clean = new ArrayList<>();
		fragment.forAllTokens("<B>".length(), "</B>".length(), clean::add);
		assertEquals(List.of("fox", "fox"), clean);
	}

	@Test
	public void splitsAtADelimiterInsideTheFragmentOnly() throws IOException {
		String text = "The fox runs.   Then the fox sleeps";
		TextFragmentEx fragment = highlight(text, 100)[0];
		// Splitting drops the period and the spaces around it. Each part keeps the score of 1.0
		// and only its own marked token.
		TextFragmentEx[] parts = fragment.tryToSplit(".", text);
		assertArrayEquals(new String[] {"1.0 The fox runs | The <B>fox</B> runs",
				"1.0 Then the fox sleeps | Then the <B>fox</B> sleeps"}, describe(parts, text));
		assertEquals(1, parts[0].getMarkedUpTokenCount());
		assertEquals(1, parts[1].getMarkedUpTokenCount());
		assertArrayEquals(new TextFragmentEx[] {fragment}, fragment.tryToSplit(";", text));

		// A one-character first part loses the spaces before the delimiter too.
		text = "A   . Then the fox";
		parts = highlight(text, 100)[0].tryToSplit(".", text);
		assertArrayEquals(new String[] {"1.0 A | A", "1.0 Then the fox | Then the <B>fox</B>"},
				describe(parts, text));
	}

	@Test
	public void mergesContiguousFragmentsOnlyWhenAsked() throws IOException {
		HighlighterParams params = new HighlighterParams("body");
		params.fragmentSize = 30;
		params.maxNumFragments = 5;
		// The 30-character pieces merge back into a single fragment that spans the whole text,
		// scored 1.0.
		assertArrayEquals(new String[] {"1.0 " + TWO_FOXES + " | The quick brown <B>fox</B> jumps over the lazy dog. "
				+ "Nothing to see in this middle part of it. Again a <B>fox</B> runs past here."},
				describe(highlight(TWO_FOXES, params, FOX, null, false), TWO_FOXES));

		params.mergeContiguousFragments = false;
		TextFragmentEx[] fragments = highlight(TWO_FOXES, params, FOX, null, false);
		// A last fragment that scored nothing keeps its last word when merged.
		String text = "The fox runs here and there, and some more words follow here to fill the end up";
		assertEquals(text, original(highlight(text, 40)[0], text));

		// Even though five fragments are allowed, the middle sentence without a match is not
		// returned.
		assertArrayEquals(new String[] {"1.0 The quick brown fox jumps | The quick brown <B>fox</B> jumps",
				"1.0 Again a fox runs past here. | Again a <B>fox</B> runs past here."}, describe(fragments, TWO_FOXES));
	}

	@Test
	public void keepsAtMostMaxNumFragmentsBestScoreFirst() throws IOException {
		HighlighterParams params = new HighlighterParams("body");
		params.fragmentSize = 12;
		params.maxNumFragments = 2;
		params.mergeContiguousFragments = false;
		Query foxOrDog = new BooleanQuery.Builder().add(FOX, Occur.SHOULD)
				.add(new TermQuery(new Term("body", "dog")), Occur.SHOULD).build();
		// The 12-character pieces are capped at two and returned highest score first. "dog. A
		// fox." holds both terms and scores 2.0, so it leads even though it ends the text.
		String text = "A dog here. Then the fox and the dog. A fox.";
		assertArrayEquals(new String[] {"2.0 dog. A fox. | <B>dog</B>. A <B>fox</B>.",
				"1.0 A dog here | A <B>dog</B> here"}, describe(highlight(text, params, foxOrDog, null, false), text));
	}

	@Test
	public void marksNothingPastMaxDocCharsToAnalyzeRaisedTo1024() throws IOException {
		HighlighterParams params = new HighlighterParams("body");
		params.fragmentSize = 2000;
		params.maxDocCharsToAnalyze = 10;
		// The first "fox" starts at offset 500, inside the 1,024-character limit that the setting
		// of 10 is raised to. The second starts at 1104, which is past the limit, so only one
		// token is marked.
		String text = "x ".repeat(250) + "fox " + "y ".repeat(300) + "fox end";
		TextFragmentEx[] fragments = highlight(text, params, FOX, null, false);
		assertEquals(1, fragments.length);
		assertEquals(1, fragments[0].getMarkedUpTokenCount());
		assertTrue(fragments[0].getOriginalEnd() <= 1024);
	}

	@Test
	public void trimsFragmentBoundsToWordsInEncodedText() throws IOException {
		HighlighterParams params = new HighlighterParams("body");
		params.fragmentSize = 18;
		params.mergeContiguousFragments = false;
		// Leading ". & " is trimmed, the bracket before a word stays, trailing spaces go.
		String text = "Some words first. & (the fox) ran &  ";
		// The encoder turns "&" into "&amp;" in the marked-up text, while the original slice keeps
		// the raw "&". Marked-up and original lengths therefore differ.
		assertArrayEquals(new String[] {"1.0 (the fox) ran & | (the <B>fox</B>) ran &amp;"},
				describe(highlight(text, params, FOX, new SimpleHTMLEncoder(), false), text));
	}
}
