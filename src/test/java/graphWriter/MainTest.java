/*
 * Tests graphWriter.Main mostly from outside, by starting it as a separate JVM whose working
 * directory is a temp folder of generated cycle files, then reading the PDFs it leaves under Pdf.
 * runOnCycleFolders builds two folders and runs Main once on each before any test. It stores the
 * exit codes and the merged PDF's page texts in static fields that most tests only read. Other
 * tests build their own folders, or call createMainFrame and splitPDF directly. The static main
 * here wraps Main.main so that dialogs close themselves when a run is expected to fail.
 */
package graphWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs graphWriter.Main in its own JVM in folders of cycle files, as a user runs it, and reads the
 * PDFs it leaves.
 */
class MainTest
{
	/**
	 * Static so the one folder is shared by runOnCycleFolders and every test; each test that
	 * builds its own folder uses a distinct name under it.
	 */
	@TempDir
	static Path tmp;

	static Path cycles, probes;
	/**
	 * Exit codes of the two shared runs; -1 means the run was killed after the timeout in run.
	 */
	static int cyclesExit, probesExit;
	/**
	 * Text of each page of the merged PDF in page order, one entry per page, filled once in
	 * runOnCycleFolders.
	 */
	static List<String> cyclesPages = new ArrayList<String>();

	/** A header line, stripped to letters and digits at the offsets that main reads. */
	static String header(int number, String start, String end, String state, String errorCode) {
		// The number is printed as eight uppercase hex digits, so 10 becomes 0000000A, and every
		// field is separated by one space.
		return String.format("HEADER01 SN1 234567 00 %08X %s %s 0000 %s 0000000000 %s 00 MARIO 0000", number, start, end, state, errorCode);
	}

	/** Writes cycle file name with its header, extra lines, and 400 one-second rows heating past 134 °C. */
	static void cycle(Path dir, String name, int number, String state, String errorCode, String... extra) throws IOException {
		List<String> lines = new ArrayList<String>();
		// With a two-digit number the timestamps come out as 14 digits, for example 20261210083000
		// and 20261210093512 for cycle 10, which the page shows as 10/12/2026 08:30:00 and
		// 09:35:12, a cycle time of 01:05'.
		lines.add(header(number, "202612" + number + "083000", "202612" + number + "093512", state, errorCode));
		for (String line : extra) lines.add(line);
		for (int s = 0; s < 400; s++) {
			// Rises 0.8 per row from 20 and is capped at 136 from row 145, since 20 + 145 * 0.8 =
			// 136. It first exceeds 134 at row 143 (134.4) and stays there through row 399.
			double t = Math.min(20 + s * 0.8, 136);
			// Locale.ITALY writes decimal commas, which is why fields are split by semicolons. The
			// fourth column repeats every 60 rows, running from -0.9 up to about 1.07.
			lines.add(String.format(java.util.Locale.ITALY, "%.1f;%.1f;%.1f;%.1f;%.1f;%.1f", t, t + 0.5, t - 0.7, (s % 60) / 30.0 - 0.9, t - 1, t + 3));
		}
		Files.write(dir.resolve(name), lines);
	}

	static int run(Path dir) throws Exception {
		return run(dir, "graphWriter.Main");
	}

	/** Runs Main with every dialog closed as soon as it shows, as OK does. */
	public static void main(String[] args) throws Exception {
		// The Swing timer repeats every 200 ms on the event thread, so a modal dialog shown by
		// Main.main is disposed instead of blocking the run.
		new Timer(200, e -> { for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose(); }).start();
		Main.main(args);
	}

	static int run(Path dir, String mainClass) throws Exception {
		// Uses the same java executable and class path as the test JVM, so both Main and this
		// class can be started as main classes. The working directory is the cycle folder, which
		// is where Main finds its input and writes Pdf.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), mainClass)
				.directory(dir.toFile()).inheritIO().start();
		// A modal failure dialog would keep the process alive.
		if (!p.waitFor(90, TimeUnit.SECONDS)) {
			// Returning -1 makes any assertEquals(0, ...) on a hung run fail instead of waiting
			// forever.
			p.destroyForcibly();
			return -1;
		}
		return p.exitValue();
	}

	@BeforeAll
	static void runOnCycleFolders() throws Exception {
		cycles = Files.createDirectory(tmp.resolve("cycles"));
		// The extra line after the header is the release line; releaseLineOnItsCycleOnly expects
		// it on cycle 10's page only.
		cycle(cycles, "00010_00.ovo", 10, "0001", "00", "YES-Released by>ROSSI.");
		// State 0005 with error code 1F is expected to show as COD. E31, which is 0x1F read as
		// decimal.
		cycle(cycles, "00011_02.ovo", 11, "0005", "1F");
		// Suffix _03 and, on the next line, _04 lead to the RAPIDO and PRION RAPIDO titles and
		// file names.
		cycle(cycles, "00012_03.ovo", 12, "0001", "00");
		cycle(cycles, "00013_04.ovo", 13, "0001", "00");
		for (int n = 14; n < 18; n++) {
			cycle(cycles, "000" + n + "_00.ovo", n, "0001", "00");
			// A header-only _20 file with the same number and a 09:40:00 end; the tests expect it
			// to change the stop time and result of that cycle's page and no other.
			Files.write(cycles.resolve("000" + n + "_20.ovo"), List.of(header(n, "202612" + n + "083000", "202612" + n + "094000", "0001", "00")));
		}
		// Eight pages are expected, for cycles 10 to 17; the _20 files add none.
		cyclesExit = run(cycles);
		PdfReader merged = new PdfReader(cycles.resolve("Pdf/SN1_234567.pdf").toString());
		for (int page = 1; page <= merged.getNumberOfPages(); page++) {
			cyclesPages.add(PdfTextExtractor.getTextFromPage(merged, page));
		}

		// createDirectories returns the SYSTEM folder, so getParent yields the probes folder that
		// Main runs in.
		probes = Files.createDirectories(tmp.resolve("probes/SYSTEM")).getParent();
		cycle(probes, "00010_00.ovo", 10, "0001", "00");
		// Empty: only the file's presence is expected to turn on all probe curves.
		Files.createFile(probes.resolve("allprobes.eur"));
		// A plain black 120x60 JPEG; only its presence and position are checked.
		ImageIO.write(new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB), "jpg", probes.resolve("SYSTEM/logo_pic.jpg").toFile());
		probesExit = run(probes);
	}

	/** The text of the merged page whose title holds this cycle number. */
	static String cyclePage(int number) {
		for (String page : cyclesPages) {
			// contains is only unambiguous because all numbers here are two-digit: a lookup for 1
			// would also match the page for 10.
			if (page.contains("Cycle number: " + number)) return page;
		}
		throw new AssertionError("no page for cycle " + number + " in " + cyclesPages);
	}

	/** Start points of the images drawn on page 1 of pdf, nested templates included. */
	static List<Vector> images(Path pdf) throws IOException {
		List<Vector> found = new ArrayList<Vector>();
		new PdfReaderContentParser(new PdfReader(pdf.toString())).processContent(1, new RenderListener() {
			public void renderImage(ImageRenderInfo info) { found.add(info.getStartPoint()); }
			public void renderText(TextRenderInfo info) {}
			public void beginTextBlock() {}
			public void endTextBlock() {}
		});
		return found;
	}

	@Test
	void startShowsMinimizedProgressWindowAndEndsWithCodeZero() {
		assertEquals(0, cyclesExit);

		// Exercises createMainFrame without running Main. dispose in finally closes the frame even
		// when an assertion fails.
		JProgressBar progressBar = new JProgressBar(0, 8);
		JFrame window = Main.createMainFrame(8, progressBar);
		try {
			Container content = window.getContentPane();
			assertTrue(((JLabel) content.getComponent(0)).getText().contains("Total files found: 8"));
			assertEquals(progressBar, content.getComponent(1));
			assertEquals(JFrame.ICONIFIED, window.getState());
		} finally {
			window.dispose();
		}
	}

	@Test
	void onePagePerCycleInPdfSerialWithTitleResultAndMarkers() {
		assertEquals(8, cyclesPages.size());
		// out.pdf appears only when the old merged PDF could not be replaced; see the next test.
		assertFalse(Files.exists(cycles.resolve("out.pdf")));
		String page = cyclePage(10);
		for (String expected : new String[] {"SN1 234567 - B134 - Cycle number: 10", "START: MARIO", "Cycle time:01:05'",
				"Start: 10/12/2026 - 08:30:00", "Stop: 10/12/2026 - 09:35:12", "Result: CYCLE END, STERILE LOAD",
				"Temp [°C]", "Pres [bar]", "STS", "STE(min)"}) {
			assertTrue(page.contains(expected), expected + " in " + page);
		}
	}

	@Test
	void oldPdfThatCannotBeDeletedLeavesOutPdf() throws Exception {
		// Uses graphWriter.MainTest as the main class so any failure dialog closes itself.
		Path locked = Files.createDirectory(tmp.resolve("locked"));
		cycle(locked, "00010_00.ovo", 10, "0001", "00");
		// A folder can't be deleted, as an old merged pdf open in a viewer can't.
		Files.createFile(Files.createDirectories(locked.resolve("Pdf/SN1_234567.pdf")).resolve("old"));
		assertEquals(0, run(locked, "graphWriter.MainTest"));
		assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(locked.resolve("out.pdf").toString()), 1).contains("Cycle number: 10"));
		// Pdf still holds only the blocking folder, so no per-cycle PDF is written there in this
		// case either.
		assertEquals(1, locked.resolve("Pdf").toFile().list().length);
	}

	@Test
	void stateFiveNamesTheErrorCode() {
		assertTrue(cyclePage(11).contains("Result: ERROR NOT STERILE LOAD (COD. E31)"));
	}

	@Test
	void rapidCyclesChartAndSplit() {
		assertTrue(cyclePage(12).contains("SN1 234567 - B134 RAPIDO - Cycle number: 12"));
		assertTrue(cyclePage(13).contains("SN1 234567 - B134 PRION RAPIDO - Cycle number: 13"));
		assertTrue(Files.exists(cycles.resolve("Pdf/00012_SN1_234567_B134_RAPIDO_12_12_2026_08_30_00.pdf")));
		assertTrue(Files.exists(cycles.resolve("Pdf/00013_SN1_234567_B134_PRION_RAPIDO_13_12_2026_08_30_00.pdf")));
	}

	@Test
	void descriptionRowOverridesItsCycleOnly() {
		for (int n = 14; n < 18; n++) {
			// The stop time 09:40:00 comes from the _20 header, not the 09:35:12 in the _00 file.
			assertTrue(cyclePage(n).contains("Stop: " + n + "/12/2026 - 09:40:00"), cyclePage(n));
			assertTrue(cyclePage(n).contains("Result: CICLO COMPLETATO, CARICO STERILE - E02"), cyclePage(n));
		}
		// Cycle 13 has no _20 file, so none of its overridden text should appear.
		assertFalse(cyclePage(13).contains("E02"));
	}

	@Test
	void releaseLineOnItsCycleOnly() {
		assertTrue(cyclePage(10).contains("STOP: ROSSI"));
		assertTrue(cyclePage(10).contains("Released? YES"));
		for (int n = 11; n < 18; n++) {
			assertFalse(cyclePage(n).contains("Released?"));
		}
	}

	@Test
	void allProbesOnlyWithAllprobesFile() throws IOException {
		// probesExit is checked here because runOnCycleFolders does not assert it.
		assertEquals(0, probesExit);
		String page = PdfTextExtractor.getTextFromPage(new PdfReader(probes.resolve("Pdf/SN1_234567.pdf").toString()), 1);
		for (String probe : new String[] {"T.int", "T.up", "T.low", "T.t", "T.gen", "Pres"}) {
			assertTrue(page.contains(probe), probe);
		}
		// The cycles folder has no allprobes.eur, so its pages carry only the T.int curve.
		assertTrue(cyclePage(10).contains("T.int"));
		assertFalse(cyclePage(10).contains("T.up"));
		assertFalse(cyclePage(10).contains("T.gen"));
	}

	@Test
	void logoAtBottomLeftOnlyWithLogoFile() throws IOException {
		List<Vector> logo = images(probes.resolve("Pdf/SN1_234567.pdf"));
		assertEquals(1, logo.size());
		// The chart fills 50..1074 x 50..818 of the page.
		assertEquals(50, logo.get(0).get(Vector.I1), 1);
		assertEquals(50, logo.get(0).get(Vector.I2), 1);
		assertEquals(1, images(probes.resolve("Pdf/00010_SN1_234567_B134_10_12_2026_08_30_00.pdf")).size());
		// The cycles folder has no SYSTEM/logo_pic.jpg, so its merged PDF draws no image.
		assertTrue(images(cycles.resolve("Pdf/SN1_234567.pdf")).isEmpty());
	}

	@Test
	void onePdfPerCycleHoldingItsOwnPage() throws IOException {
		TreeSet<String> names = new TreeSet<String>();
		for (File f : cycles.resolve("Pdf").toFile().listFiles()) names.add(f.getName());
		// Split names join the five-digit cycle number, the serial with underscores, the cycle
		// type, and the start date and time, with underscores in place of separators.
		TreeSet<String> expected = new TreeSet<String>(List.of("SN1_234567.pdf",
				"00010_SN1_234567_B134_10_12_2026_08_30_00.pdf", "00011_SN1_234567_B121_11_12_2026_08_30_00.pdf",
				"00012_SN1_234567_B134_RAPIDO_12_12_2026_08_30_00.pdf", "00013_SN1_234567_B134_PRION_RAPIDO_13_12_2026_08_30_00.pdf",
				"00014_SN1_234567_B134_14_12_2026_08_30_00.pdf", "00015_SN1_234567_B134_15_12_2026_08_30_00.pdf",
				"00016_SN1_234567_B134_16_12_2026_08_30_00.pdf", "00017_SN1_234567_B134_17_12_2026_08_30_00.pdf"));
		assertEquals(expected, names);
		for (String name : names) {
			if (name.startsWith("SN1")) continue;
			PdfReader split = new PdfReader(cycles.resolve("Pdf").resolve(name).toString());
			assertEquals(1, split.getNumberOfPages(), name);
			// The first five characters of the name give the cycle number, for example 00010 gives
			// 10.
			assertTrue(PdfTextExtractor.getTextFromPage(split, 1).contains("Cycle number: " + Integer.parseInt(name.substring(0, 5))), name);
		}
		for (String left : cycles.toFile().list()) {
			// A backslash in a file name would mean a path was joined with Windows separators on a
			// system that treats them as ordinary characters.
			assertFalse(left.contains("\\"), left);
		}
	}

	@Test
	void noCycleFilesShowsZeroForThreeSecondsAndWritesNothing() throws Exception {
		Path empty = Files.createDirectory(tmp.resolve("empty"));
		long start = System.currentTimeMillis();
		assertEquals(0, run(empty));
		// Main is expected to keep its count window open for at least three seconds even when it
		// finds no cycle files.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		// Not even the Pdf folder may be created.
		assertEquals(0, empty.toFile().list().length);
	}

	@Test
	void splitPdfReversedRangeAndEndPastLastPage() throws Exception {
		// Builds a three-page PDF in memory whose pages read page 1 to page 3.
		ByteArrayOutputStream source = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, source);
		document.open();
		for (int page = 1; page <= 3; page++) {
			document.newPage();
			document.add(new Paragraph("page " + page));
		}
		document.close();

		File reversed = tmp.resolve("reversed.pdf").toFile();
		FileOutputStream out = new FileOutputStream(reversed);
		// The reversed range 3 to 1 still yields one page, holding page 1.
		Main.splitPDF(new ByteArrayInputStream(source.toByteArray()), out, 3, 1);
		// splitPDF closes the stream it is given, so a later write fails.
		assertThrows(IOException.class, () -> out.write(0));
		PdfReader only = new PdfReader(reversed.getPath());
		assertEquals(1, only.getNumberOfPages());
		assertTrue(PdfTextExtractor.getTextFromPage(only, 1).contains("page 1"));

		ByteArrayOutputStream pastEnd = new ByteArrayOutputStream();
		// The end 9 is past the last page, so only pages 2 and 3 are copied.
		Main.splitPDF(new ByteArrayInputStream(source.toByteArray()), pastEnd, 2, 9);
		PdfReader tail = new PdfReader(pastEnd.toByteArray());
		assertEquals(2, tail.getNumberOfPages());
		assertTrue(PdfTextExtractor.getTextFromPage(tail, 1).contains("page 2"));
		assertTrue(PdfTextExtractor.getTextFromPage(tail, 2).contains("page 3"));
	}
}
