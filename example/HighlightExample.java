/*
 * Reads the text file named by the first argument and indexes it once in memory. The "body" field
 * keeps term vectors with positions and offsets, and "raw" is a stored byte copy of the same text.
 * The remaining arguments become an OR query. The stored bytes are read back through a visitor
 * that receives them as a stream, and that text is highlighted three ways: by re-analysing it, by
 * taking tokens from the term vectors, and by splitting the top fragment at periods. print shows
 * each fragment's score, original offsets, marked-up slice and bare token texts.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredBigFieldVisitor;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.highlight.HighlighterEx;
import org.apache.lucene.search.highlight.HighlighterParams;
import org.apache.lucene.search.highlight.TextFragmentEx;
import org.apache.lucene.store.ByteBuffersDirectory;

/**
 * Indexes a text file in memory, reads its text back as a stream and prints the best fragments
 * for the query words: re-analysed, from stored term vectors, and the best one split at ".".
 */
public class HighlightExample {

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java HighlightExample.java <text file> <query word>...");
			System.exit(2);
		}
		// Files.readString decodes as UTF-8, the charset also used for the stored bytes below, so
		// the text read back later is identical and offsets computed on it line up with the
		// indexed field.
		String fileText = Files.readString(Path.of(args[0]));
		Analyzer analyzer = new StandardAnalyzer();
		ByteBuffersDirectory directory = new ByteBuffersDirectory();
		// Copying TextField.TYPE_NOT_STORED keeps "body" tokenised and searchable without storing
		// its value. The term vector flags keep each token with its positions and character
		// offsets per document, so they can be read back instead of re-analysing the text.
		FieldType withVectors = new FieldType(TextField.TYPE_NOT_STORED);
		withVectors.setStoreTermVectors(true);
		withVectors.setStoreTermVectorPositions(true);
		withVectors.setStoreTermVectorOffsets(true);
		// Closing the writer commits, so the reader opened below sees the single document, which
		// gets id 0.
		try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(analyzer))) {
			Document doc = new Document();
			doc.add(new Field("body", fileText, withVectors));
			doc.add(new StoredField("raw", fileText.getBytes(StandardCharsets.UTF_8)));
			writer.addDocument(doc);
		}
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		for (int i = 1; i < args.length; i++) {
			// normalize applies per-term normalisation such as lowercasing but does not split the
			// argument into words, so each argument becomes exactly one term. The SHOULD clauses
			// let any one of the words match.
			query.add(new TermQuery(new Term("body", analyzer.normalize("body", args[i]))),
					BooleanClause.Occur.SHOULD);
		}

		try (DirectoryReader reader = DirectoryReader.open(directory)) {
			// The one-element array lets the anonymous visitor hand out the bytes, because it
			// cannot assign a local variable.
			byte[][] raw = new byte[1][];
			reader.storedFields().document(0, new StoredBigFieldVisitor() {
				@Override
				public Status needsField(FieldInfo fieldInfo) {
					return "raw".equals(fieldInfo.name) ? Status.YES : Status.NO;
				}

				@Override
				public void stringField(FieldInfo fieldInfo, InputStream value) throws IOException {
					// Binary stored values arrive at this overload as a stream, and readAllBytes
					// drains the stream completely.
					raw[0] = value.readAllBytes();
				}
			});
			String text = new String(raw[0], StandardCharsets.UTF_8);
			System.out.println("stored text read as a stream: " + raw[0].length + " bytes");

			HighlighterParams params = new HighlighterParams("body");
			TextFragmentEx[] fragments = new HighlighterEx(params, analyzer, query.build(), null)
					.getBestTextFragments(reader, 0, text);
			System.out.println("== re-analysed text");
			print(fragments);

			// Overriding createTokenStream takes the document's tokens from its stored term
			// vectors instead of analysing the text. The tests expect the same fragments either
			// way.
			HighlighterEx fromVectors = new HighlighterEx(params, analyzer, query.build(), null) {
				@Override
				protected TokenStream createTokenStream(IndexReader indexReader, int docNum, String text)
						throws IOException {
					return newTermsStream(indexReader, docNum, "body");
				}
			};
			System.out.println("== stored term vectors");
			print(fromVectors.getBestTextFragments(reader, 0, text));

			// fragments[0] is the highest-scoring fragment, and the guard avoids indexing an empty
			// result.
			if (fragments.length > 0) {
				System.out.println("== best fragment split at \".\"");
				print(fragments[0].tryToSplit(".", text));
			}
		}
	}

	/**
	 * The start and end positions cut this fragment's slice out of the marked-up text.
	 * forAllTokens is given the lengths of "<B>" and "</B>", so it strips those tags from each
	 * marked token and yields the bare text, such as "fox".
	 */
	static void print(TextFragmentEx[] fragments) {
		for (TextFragmentEx fragment : fragments) {
			CharSequence part = fragment.getMarkedUpTextPart().subSequence(
					fragment.getStartPosInMarkedUpText(), fragment.getEndPosInMarkedUpText());
			List<String> tokens = new ArrayList<>();
			fragment.forAllTokens("<B>".length(), "</B>".length(), tokens::add);
			System.out.printf("score %.2f, original [%d, %d): %s%n  tokens %s%n", fragment.getScore(),
					fragment.getOriginalStart(), fragment.getOriginalEnd(), part, tokens);
		}
	}
}
