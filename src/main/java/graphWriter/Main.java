/*
 * Turns each cycle log file in the working directory into one pdf page of temperature and pressure
 * curves, then splits those pages into one pdf per cycle. main lists and sorts the files with
 * getFileList, shows a progress window from createMainFrame, parses each file's header and sample
 * rows into JFreeChart time series, and passes them to createChart. addPDFPage draws each chart
 * onto a page of the merged out.pdf. After the merged file is renamed into the Pdf folder,
 * splitPDF copies it out page by page. Pages follow fileList order with type-20 files left out,
 * and the split step relies on that same order to match pages to files.
 */
package graphWriter;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Align;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class Main 
{
	/**
	 * Builds a small fixed-size progress window. progressBarlength is only shown in the label, and
	 * the caller sets the bar's range. The window is centred: with width 440 and height 140, its
	 * origin is half the screen size minus 220 and minus 70.
	 */
	public static JFrame createMainFrame(int progressBarlength,JProgressBar progressBar) 
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize(); //Window screen
		JFrame mainWindow = new JFrame("Northwind Graph Generator (Build 1.0.0.3)");
		JLabel label=new JLabel("<html><b>Total files found: "+progressBarlength+"</b></html>", JLabel.CENTER);
		label.setBounds(20,20,380,20);
		JLabel spacer=new JLabel("", JLabel.CENTER);
		progressBar.setBounds(26,60,380,20);
		progressBar.setStringPainted(true);
		progressBar.setVisible(true);
		
		//Set position and size
		mainWindow.setBounds((int)screen.getWidth()/2-220,(int)screen.getHeight()/2-70,440,140);
		mainWindow.getContentPane().add(label);
		mainWindow.getContentPane().add(progressBar);
		mainWindow.getContentPane().add(spacer);
		mainWindow.setResizable(false);
		mainWindow.setVisible(true);
		
		// The window is minimized right after it is shown, and closing it ends the whole program,
		// even in the middle of a run.
		mainWindow.setState(JFrame.ICONIFIED);
		mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		return mainWindow;
	}

	/**
	 * Returns the files in dataDir whose lowercase name is five digits, underscore, two digits,
	 * one character and "ovo", such as 12345_00.ovo, sorted by name. Characters 6-7
	 * are the cycle type code used by main.
	 */
	private static File[] getFileList (File dataDir) {
		int i=0;

		ArrayList<File> fileList = new ArrayList<File>();
		// Sorting happens before filtering so the output is in name order. main relies on that
		// order to find a type-20 file right after its cycle file and to match pdf pages to files.
		File[] tmp = dataDir.listFiles();
		Arrays.sort(tmp);
		for(i=0;i<tmp.length;i++) {
			// The match is made on the lowercase name, so an upper-case extension also passes.
			if(tmp[i].getName().toLowerCase().matches("[0-9]{5}_[0-9]{2}.ovo")) {
				fileList.add(tmp[i]);		
			}
		}

		// Copies the matches into an array of exactly their count. No match gives a zero-length
		// array, which main treats as nothing to do.
		File[] output = new File[fileList.size()];
		for(i=0;i<fileList.size();i++) {
			output[i]=fileList.get(i);
		}

		return output;
	}

	/**
	 * Builds one chart: dataset1 holds the temperature series on the left axis and dataset2 the
	 * pressure series on a right axis. It relies on main adding T.int, T.up, T.low, T.t, T.gen and
	 * then, when seriesType is not 0, the two reference lines. So renderer index 0 is T.int, 1-4
	 * are the other probes and 5-6 are the lines. dataLimit is the count of one-second samples,
	 * minuti and secondi give the band start, banda picks the second marker, errore colours the
	 * result line and view_all_probes lists the extra probes in the legend.
	 */
	private static JFreeChart createChart(final TimeSeriesCollection dataset1,final TimeSeriesCollection dataset2, String graphTitle, String graphEsito, int seriesType, int dataLimit,int errore,int minuti,int secondi,int banda,int view_all_probes) throws IOException 
	{

		JFreeChart chart = null;
		final XYLineAndShapeRenderer mainRenderer = new XYLineAndShapeRenderer();
		final XYLineAndShapeRenderer secondaryRenderer = new XYLineAndShapeRenderer();
		DateAxis domainAxis = new DateAxis("t [min]");
		NumberAxis rangeAxis1 = new NumberAxis("Temp [°C]");
		NumberAxis rangeAxis2 = new NumberAxis("Pres [bar]");
		// Points are stored as times on the same base day that main uses, built with the
		// deprecated Date constructor (year offset from 1900, month 1). So the axis starts at
		// midnight of that day.
		domainAxis.setMinimumDate(new Date(1900,1,1,0,0,0));
		/* dataLimit rappresenta il conteggio dei secondi totali trascorsi
		 * domainAxis vuole un new Date... Faccio due conti nella mia testa per convertire i secondi in h-m-s e poi glie li passo
		 */
		int hours=dataLimit/3600;
		// Example: dataLimit 3725 gives hours 1, minutes (3725-3600)/60 = 2 and seconds 5, so the
		// axis ends at 1:02:05, one second past the last sample index 3724.
		int minutes=(dataLimit-hours*3600)/60;
		int seconds=dataLimit-hours*3600-minutes*60;
		domainAxis.setMaximumDate(new Date(1900,1,1,hours,minutes,seconds));
		domainAxis.setDateFormatOverride(new SimpleDateFormat("mm:ss"));
		// The time axis is hidden, so the mm:ss format only matters if it is shown again.
		domainAxis.setVisible(false);

		// The pressure axis keeps this fixed range instead of scaling to the data.
		rangeAxis2.setRange(-0.95,2.4);

		XYPlot plotArea = new XYPlot(dataset1, domainAxis, rangeAxis1, mainRenderer);

		mainRenderer.setDrawSeriesLineAsPath(true);

		// Shapes are turned off so each series draws as a bare line. Series 1 to 4 are kept out of
		// the legend by default.
		mainRenderer.setSeriesShapesVisible(0, false);

		mainRenderer.setSeriesShapesVisible(1, false);
		mainRenderer.setSeriesVisibleInLegend(1,false);

		mainRenderer.setSeriesShapesVisible(2, false);
		mainRenderer.setSeriesVisibleInLegend(2,false);
		
		mainRenderer.setSeriesShapesVisible (3,false);
		mainRenderer.setSeriesVisibleInLegend (3,false);

		mainRenderer.setSeriesShapesVisible (4,false);
		mainRenderer.setSeriesVisibleInLegend (4,false);
		
		// When allprobes.eur exists, main also fills series 1 to 4, and here they get legend
		// entries. Otherwise they stay empty and unlisted.
		if(view_all_probes==1) {
			
			mainRenderer.setSeriesVisibleInLegend (1,true);
			
			mainRenderer.setSeriesVisibleInLegend (2,true);
			
			mainRenderer.setSeriesVisibleInLegend (3,true);
			
			mainRenderer.setSeriesVisibleInLegend (4,true);
		}


		mainRenderer.setSeriesPaint( 0 , Color.RED );
		mainRenderer.setSeriesPaint( 1 , Color.MAGENTA );
		mainRenderer.setSeriesPaint( 2 , new Color(0xFF7800));//ARANCIONE
		mainRenderer.setSeriesPaint( 3 , Color.GREEN );
		mainRenderer.setSeriesPaint( 4 , Color.CYAN );

		// Indices 5 and 6 exist only when main added the two reference lines. They are drawn thin
		// and black and are left out of the legend, since their names are empty.
		if (seriesType != 0) {
			mainRenderer.setSeriesVisibleInLegend(5,false);
			mainRenderer.setSeriesShapesVisible(5, false);
			mainRenderer.setSeriesPaint( 5,  Color.BLACK);
			mainRenderer.setSeriesStroke (5,new BasicStroke(1.0f));

			mainRenderer.setSeriesVisibleInLegend(6,false);
			mainRenderer.setSeriesShapesVisible(6, false);
			mainRenderer.setSeriesPaint( 6,  Color.BLACK);
			mainRenderer.setSeriesStroke (6,new BasicStroke(1.0f));
		}

		// The pressure dataset goes in slot 1 with its own renderer and is mapped to range axis 1
		// on the right, so the two scales stay apart.
		plotArea.setDataset(1, dataset2);
		rangeAxis2.setAutoRangeIncludesZero(false);
		plotArea.setRangeAxis(1, rangeAxis2);
		plotArea.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
		secondaryRenderer.setSeriesStroke( 0 , new BasicStroke( 1.3f ) );
		secondaryRenderer.setSeriesShapesVisible(0, false);
		secondaryRenderer.setSeriesPaint( 0 , Color.BLUE );
		plotArea.setRenderer(1, secondaryRenderer);

		plotArea.mapDatasetToRangeAxis(1, 1);
		
		plotArea.setDomainGridlinesVisible(false);
		plotArea.setRangeGridlinePaint(Color.LIGHT_GRAY);
		// Dashed horizontal grid: 10 units drawn, then 4 skipped.
		plotArea.setRangeGridlineStroke(new BasicStroke(0.75f,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER,10, new float[]{10.0f, 4.0f}, 0));

		plotArea.setBackgroundPaint(Color.WHITE);
		plotArea.setOutlinePaint(Color.BLACK);

		chart = new JFreeChart(graphTitle, JFreeChart.DEFAULT_TITLE_FONT,plotArea, true);
		chart.setBackgroundImageAlignment(Align.BOTTOM_LEFT);
		// A marker is drawn only when the band start minute is non-zero, so a start within the
		// first minute shows no marker. The value comes from the same Date constructor as the data
		// points, so it lines up with their times.
		if(minuti != 0) {
			XYPlot plot = chart.getXYPlot();
			Long timestampToMark = new Date(1900,1,1,0,minuti,secondi).getTime();
			Marker m = new ValueMarker(timestampToMark);
			m.setStroke(new BasicStroke(1.0f));
			m.setPaint(Color.BLACK);
			m.setLabel("STS");
			m.setLabelAnchor(RectangleAnchor.TOP_RIGHT); 
			m.setLabelTextAnchor(TextAnchor.TOP_LEFT);  
			plot.addDomainMarker(m);
			// The second marker follows the first by a number of minutes chosen by banda: 2 gives
			// 3, 1 gives 19 and 3 gives 17, and any other value adds no second marker. The Date
			// constructor carries overflow, so minute 50 plus 19 lands on hour 1, minute 9.
			// Example: STS at 12:30 with banda 2 puts STE at 15:30.
			if(banda == 2) {
			  plot = chart.getXYPlot();
		      Long timestampToMark2 = new Date(1900,1,1,0,minuti+3,secondi).getTime();
		      Marker m2 = new ValueMarker(timestampToMark2);
		      m2.setStroke(new BasicStroke(1.0f));
		      m2.setPaint(Color.BLACK);
		      m2.setLabel("STE(min)");
		      m2.setLabelAnchor(RectangleAnchor.TOP_RIGHT); 
		      m2.setLabelTextAnchor(TextAnchor.TOP_LEFT);  
		      plot.addDomainMarker(m2);
			}
			if(banda == 1) {
			  plot = chart.getXYPlot();
		      Long timestampToMark2 = new Date(1900,1,1,0,minuti+19,secondi).getTime();
		      Marker m2 = new ValueMarker(timestampToMark2);
		      m2.setStroke(new BasicStroke(1.0f));
		      m2.setPaint(Color.BLACK);
		      m2.setLabel("STE(min)");
		      m2.setLabelAnchor(RectangleAnchor.TOP_RIGHT); 
		      m2.setLabelTextAnchor(TextAnchor.TOP_LEFT);  
		      plot.addDomainMarker(m2);
			}
			if(banda == 3) {
			  plot = chart.getXYPlot();
		      Long timestampToMark2 = new Date(1900,1,1,0,minuti+17,secondi).getTime();
		      Marker m2 = new ValueMarker(timestampToMark2);
		      m2.setStroke(new BasicStroke(1.0f));
		      m2.setPaint(Color.BLACK);
		      m2.setLabel("STE(min)");
		      m2.setLabelAnchor(RectangleAnchor.TOP_RIGHT); 
		      m2.setLabelTextAnchor(TextAnchor.TOP_LEFT);  
		      plot.addDomainMarker(m2);
			}
		}


		TextTitle subTitle = new TextTitle();
		TextTitle subTitle_2 = new TextTitle();
		// The result line is red when main flagged an error and green otherwise.
		if (errore == 1) {
			subTitle.setPaint(Color.RED);
		}
		else {
			subTitle.setPaint(new Color(0x1F881A));
		}
		subTitle.setText(graphEsito);
		subTitle_2.setText("Northwind graph generator Build 1.0.0.3 ©");
		subTitle_2.setPaint(Color.DARK_GRAY);
		// The second call replaces the first, so the footer sits on the left edge.
		subTitle_2.setPosition(RectangleEdge.BOTTOM);
		subTitle_2.setPosition(RectangleEdge.LEFT);

		// setSubtitles replaces every existing subtitle, including the legend JFreeChart created,
		// so the legend is put back into the list here.
		ArrayList arrayList = new ArrayList();
		arrayList.add(subTitle);
		arrayList.add(subTitle_2);
		arrayList.add(chart.getLegend());

		// The logo path is relative to the working directory. With no such file the chart just has
		// no background image.
		File logo = new File("SYSTEM/logo_pic.jpg");
		if (logo.exists()) {
			chart.setBackgroundImage(new ImageIcon(Toolkit.getDefaultToolkit().getImage("SYSTEM/logo_pic.jpg")).getImage());
			chart.setBackgroundImageAlignment(Align.BOTTOM_LEFT);
		}

		chart.setBackgroundPaint(Color.WHITE);
		chart.setSubtitles(arrayList);
		return chart;
	}

	/**
	 * Copies pages fromPage to toPage (1-based, inclusive) of the input pdf into a new A3
	 * landscape document with no margins, one page each, and writes it to outputStream. main calls
	 * it with equal bounds to pull out a single page. If fromPage exceeds toPage the copy starts
	 * at toPage, and a toPage above the page count is cut to the count. A failure shows an error
	 * dialog and ends the program.
	 */
	public static void splitPDF(InputStream inputStream, OutputStream outputStream, final int fromPage, final int toPage) {

		int f = fromPage, t = toPage;

		// Declare the document
		Document document = new Document(PageSize.A3.rotate(), 0f, 0f, 0f, 0f);

		try {
			// Create the PDF reader instance
			PdfReader inputPDF = new PdfReader(inputStream);

			// Get the total number of pages of the input file
			int totalPages = inputPDF.getNumberOfPages();

			//check for page range errors
			if (fromPage > toPage) {f = toPage;}
			if (toPage > totalPages) {t = totalPages;}  

			PdfWriter writer = PdfWriter.getInstance(document,outputStream);
			document.open();
			PdfContentByte cb = writer.getDirectContent();

			// Add the pages to the document

			for (int i=f;i<=t;i++) {
				document.newPage();
				PdfImportedPage page = writer.getImportedPage(inputPDF, i);
				cb.addTemplate(page, 0,0);
			}

			outputStream.flush();
			document.close();
			outputStream.close();
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog( null, "Write failed - please check write prevention switch, or close the pdf document!", "Northwind Graph Generator v1.0.0.3 - Error", JOptionPane.ERROR_MESSAGE );
			System.exit(0);
			e.printStackTrace();

		}finally {
			// The finally block closes the document if it is still open and closes the output
			// stream, with close errors only printed.
			if (document.isOpen())
				document.close();
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

	}

	/**
	 * Draws the chart into a 1024 by 768 template and places it at (50, 50) on a new page. With
	 * main's 1124 by 868 page, 50 + 1024 + 50 = 1124 and 50 + 768 + 50 = 868, so the chart fills
	 * the area inside the 50-unit margins exactly.
	 */
	private static void addPDFPage(Document document, PdfWriter writer, JFreeChart chart) 
	{
		document.newPage();
		PdfContentByte cb = writer.getDirectContent();
		PdfTemplate tp = cb.createTemplate(1024,768);
		Graphics2D g2 = tp.createGraphics(1024,768);
		Rectangle2D r2D = new Rectangle2D.Double(0, 0, 1024,768);
		chart.draw(g2, r2D);
		// The graphics are disposed before the template is placed, since PdfGraphics2D writes its
		// drawing into the template on dispose.
		g2.dispose();
		cb.addTemplate(tp, 50f, 50f);

	}


	/**
	 * Reads every matching file in the working directory and draws one chart page per cycle into
	 * out.pdf. It then renames that file to Pdf/<serial>.pdf and splits it into one pdf per cycle.
	 */
	public static void main(String[] args) throws InterruptedException, DocumentException
	{

		try {
		JFrame mainWindow = null; //Main window object
		JProgressBar progressBar = null;
		LineNumberReader lineCounter = null;
		String line="";
		String graphTitle="", graphEsito="";
		DateFormat dateFormatFrom = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat dateFormatTo = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
		boolean success = true;

		TimeSeriesCollection xyDataset1=null,xyDataset2=null;

		TimeSeries s1=null,s2=null,s3=null,s4=null,s5=null,s6=null, s7=null, s8=null;

		String serialNumber="", Nome_rilascio = "", Esito_rilascio="", cycleType="", cycleError="", cycleState="", startDate="",endDate="";
		Integer cycleNumber = new Integer(0);

		int errore = 0;
		long diffSeconds = 0, diffMinutes = 0, diffHours = 0;

		int i=0,k=0,minuti_banda=0,secondi_banda=0,scorrimento_file,scorrimento;
		int acquisita_banda = 0, seriesType = 0,view_all_probes;

		String Operator = "";

		File[] fileList=null;
		// Start dates are indexed by position in fileList, for naming the split files. Entries
		// stay null for type-20 files, and the array size caps a run at 15000 files.
		String[] Start_data_time= new String[15000];
		String Nome_de_ciclo_potabile = "", Nome_file_da_salvare = "";
		
			File dataDir = new File(".");
			// The presence of allprobes.eur in the working directory is enough to switch on the
			// extra probe series; its content is not read.
			File file_all_probes = new File ("allprobes.eur");
			if(file_all_probes.exists())
				view_all_probes=1;
			else
				view_all_probes=0;
			fileList = getFileList(dataDir);

			//Check if there are files then show progress bar for all files
			if(fileList.length==0) {
				progressBar = new JProgressBar(0,1);
				mainWindow = createMainFrame(fileList.length,progressBar);
				Thread.sleep(3000);
				System.exit(0);
			}
			progressBar = new JProgressBar(0,fileList.length);
			mainWindow = createMainFrame(fileList.length,progressBar);

			// All cycle pages first go into one merged out.pdf in the working directory.
			String filePath = dataDir.getAbsolutePath()+"/out.pdf";
			// A page size of 1124 by 868 with 50-unit margins matches the 1024 by 768 chart area
			// used by addPDFPage.
			Document document = new Document(new Rectangle(1124,868),50,50,50,50);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
			PdfWriter writer= PdfWriter.getInstance(document, out);

			document.open();

			document.addAuthor("E_GG_v1.0.0.3");

			for(i=0;i<fileList.length;i++)
			{
				//files of type 20 only carry the description row of the preceding cycle and are skipped
				int controllo = 1;
				// The regex in getFileList ensures these two characters are digits.
				if (fileList[i].getName().substring(6, 8).equals("20")) controllo=0;
				else controllo=1;

				if (controllo == 1) {

					// seriesType: 0 = no reference lines, 1 = B121 band (121-125), 2 = B134 band (134-138)
					seriesType = 0;
					//k counts the data points read, one per second
					k=0; 
					// Header values are cleared for each file. Operator and the release fields are
					// cleared only after they are used in a title.
					serialNumber="";
					cycleNumber = new Integer(0);
					cycleType="";
					cycleError="";
					startDate="";
					endDate="";

					// The bar value is the 1-based index into fileList, so skipped type-20 files
					// still advance it.
					progressBar.setValue(i+1);
                    // Datasets used for managing all data sets to be added to the chart
					xyDataset1 = new TimeSeriesCollection();
					xyDataset2 = new TimeSeriesCollection();
                    // Series which will be created to handle data
					s1 = new TimeSeries("T.int");
					s2 = new TimeSeries("T.up");
					s3 = new TimeSeries("T.low");
					s4 = new TimeSeries("Pres");
					s5 = new TimeSeries("T.t");
					s6 = new TimeSeries("T.gen");
					
					//create temperature & pressure strings array
					String[] data = new String[6];
					// Holds the last value seen in each of the six columns, so a short row can
					// reuse it. It starts at 0.0 for each file.
					String[] previousData = new String[6];
					previousData[0]="0.0";
					previousData[1]="0.0";
					previousData[2]="0.0";
					previousData[3]="0.0";
					previousData[4]="0.0";
					previousData[5]="0.0";
					String[] tmpData = null;

					//I read the type number so as to view the type of cycle in the graph
					switch (Integer.valueOf(fileList[i].getName().substring(6, 8)))
					{
					case 0:
						cycleType = "B134";
						seriesType = 2;
						s7 = new TimeSeries("");
						s8 = new TimeSeries("");
						break;
					case 1:
						cycleType = "B134 PRION";
						seriesType = 2;
						s7 = new TimeSeries("");
						s8 = new TimeSeries("");
						break;
					case 2:
						cycleType = "B121";
						seriesType = 1;
						s7 = new TimeSeries("");
						s8 = new TimeSeries("");
						break;
					case 3:
						cycleType = "B134 RAPIDO";
						seriesType = 2;
						s7 = new TimeSeries("");
						s8 = new TimeSeries("");
						break;
					case 4:
						cycleType = "B134 PRION RAPIDO";
						seriesType = 2;
						s7 = new TimeSeries("");
						s8 = new TimeSeries("");
						break;
					case 10:
						cycleType = "VACUUM TEST";
						break;
					case 11:
						cycleType = "HELIX TEST";
						break;
					case 12:
						cycleType = "B&D TEST";
						break;
					case 20:
						cycleType = "INNESCO WP";
						break;
					case 21:
						cycleType = "CICLO E02";
						break;
					default:
						cycleType = "DEFAULT TEST";
						break;
					}

					// Last description row of the following type-20 file, if it belongs to this cycle
					String descriptionRow = "";
					
					// A type-20 file is paired with this cycle only when it is the very next file
					// in name order and characters 1-5 of both names match.
					if(i+1<fileList.length && fileList[i].getName().substring(1,5).equals(fileList[i+1].getName().substring(1,5)) && fileList[i+1].getName().substring(6,8).equals("20"))
					{
						String tmpLine="";
						// Reads the whole paired file and keeps only its last line, with every
						// character that is not a letter or digit removed. An empty last line
						// gives an empty row, which counts as no pairing.
						LineNumberReader tmpLineCounter = new LineNumberReader(new InputStreamReader(new FileInputStream(fileList[i+1])));
						while (tmpLine != null) {
							tmpLine=tmpLineCounter.readLine();

							if(tmpLine != null) {
								descriptionRow=tmpLine.replaceAll("[\\W]|_","");
							}
						}
						tmpLineCounter.close();
						
					}
					
					else {
							descriptionRow = "";
					}



					try {
						// line number counter
						lineCounter = new LineNumberReader(new InputStreamReader(new FileInputStream(fileList[i])));

						while((line=lineCounter.readLine())!=null && line!=null)
						{
							// Decimal commas become dots and fields are split on semicolons. A
							// line with no semicolon gives one field and is read as cycle
							// information.
							tmpData = line.trim().replace(",", ".").split(";");

							if(tmpData.length==1) //Get information about cycle
							{
                                // read more info about acceptance test
								if ((line.contains("YES"))||(line.contains("NO"))) {
									// The name is the text after '>' without its last character,
									// and the result is the text before '-'.
									Nome_rilascio = line.substring(line.indexOf('>')+1,line.length()-1);
									Esito_rilascio = line.substring(0,line.indexOf('-'));

								}

								else {

									// Keeps letters and digits only. The fixed offsets used below
									// count positions in this stripped text.
									line=line.replaceAll("[\\W]|_","");

									if(!line.equals(""))
									{
										if(line.equalsIgnoreCase("error"))
										{
											cycleError = " - ERROR -";
										}

										else
										{
											// Header fields sit at fixed offsets in the stripped
											// text. Operator runs from 77 to four before the end,
											// and the serial is 8-10 and 11-16 joined by a space.
											// The cycle number is eight hex digits at 19-26, start
											// and end are yyyyMMddHHmmss at 27-40 and 41-54, the
											// state is four decimal digits at 59-62, and an error
											// code is two hex digits at 73-74. A shorter line
											// throws and ends the program through the catch below.
											Operator = line.substring(77, line.length() - 4);
                                            //Take the serial number to display in the graph
											serialNumber = line.substring(8, 11) + " " + line.substring(11, 17);
                                            //Take the number of the cycle to view in the graph
											cycleNumber = Integer.parseInt(line.substring(19, 27), 16);
                                            //Take the start date of the selected cycle
											startDate = dateFormatTo.format(dateFormatFrom.parse(line.substring(27, 41)));
											Integer.parseInt(line.substring(35, 37));
											Integer.parseInt(line.substring(37, 39));
											// Stored by file index so the split step can name this
											// cycle's pdf.
											Start_data_time[i] = startDate;
                                            //Take the end date of the selected cycle
											endDate = dateFormatTo.format(dateFormatFrom.parse(line.substring(41, 55)));

                                            //Prepare for calculation to viewing it in the graph cycle time choosing in hours and minutes
											SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
											Date d1 = null;
											Date d2 = null;
											// The formatted dates are parsed back with the same
											// pattern, which keeps whole seconds, to get the
											// duration.
											d1 = format.parse(startDate);
											d2 = format.parse(endDate);
                                            //Compute the difference between the two dates to calculate the duration of the cycle
											final long diff = d2.getTime()-d1.getTime();
											// Example: a difference of 4,530,000 ms is 4530 s,
											// giving seconds 30, minutes 75 % 60 = 15 and hours 1.
											// Hours are capped at 3, so the title keeps one hour
											// digit.
											diffSeconds = diff/1000%60;
											diffMinutes = diff / (60 * 1000) % 60;
											diffHours = diff / (60 * 60 * 1000);
											if(diffHours>3) diffHours = 3;
											errore = 0;//controllo per verificare assenza errore

                                            //Take the state of the cycle in the graph
											switch (Integer.parseInt(line.substring(59, 63)))
											{
												case 0:
													cycleState="CICLO IN CORSO";
												break;
												case 1:
													cycleState="CYCLE END, STERILE LOAD";
												break;
												case 2:
													cycleState="MANTENIMENTO ASCIUGATURA AVVIATO, CARICO STERILE NON PRELEVATO";
												break;
												case 3:
													cycleState="TEST COMPLETED, LEAKAGE RATE OK";
												break;
												case 4:
													cycleState="TEST COMPLETED, CHECK TEST RESULT";
												break;
												case 5:
													// For state 5, the two hex digits at 73-74 give the
													// code. 00 means a manual stop, and any other value
													// is shown in decimal, so 0C becomes E12. In this
													// switch only state 5 sets errore, which turns the
													// result line red.
													if (Integer.parseInt(line.substring(73, 75), 16)==0) cycleState="MANUAL STOP NOT STERILE LOAD"; else cycleState="ERROR NOT STERILE LOAD (COD. E"+Integer.parseInt(line.substring(73,75),16)+")";
													errore=1;
												break;
												case 6:
													cycleState="MANUAL STOP, LOAD FOR PROMPT USE";
												break;
												case 7:
													cycleState="MANUAL STOP";
												break;
												case 8:
													cycleState="NOT STERILE LOAD";
												break;
												case 9:
													cycleState="SCONOSCIUTO";
												break;
												default:
													cycleState="SCONOSCIUTO";
												break;
											}
										}
									}
								}
							}

                            //Get steril temperature values,vacuum and double vacuum to view the graph
							else if(tmpData.length>1 && !line.contains("A") && !line.contains("B") && !line.contains("- ") && !line.contains("E ") && !line.contains(" 1 ") && !line.contains(" 0 ") && !line.contains(" 2 "))
							{

                                //Time of this point, also used for the STS/STE markers in the graph
								int hours=k/3600;
				      			// Only multi-field lines free of the listed substrings are taken
				      			// as samples. k counts them at one per second, so k = 3725 is
				      			// 1:02:05. The minutes and seconds here are within the hour.
				      			int minutes=(k-hours*3600)/60;
				      			int seconds=k-hours*3600-minutes*60;

				      			// Column 0 is the temperature that drives band detection and the
				      			// T.int series.
				      			float temp_steril = Float.parseFloat(tmpData[0]);

				      			// The band state goes from 0 to 1 the first time column 0 exceeds
				      			// 121, and from 1 to 2 the first time it exceeds 134. Each step
				      			// records the current minute and second, so the later crossing
				      			// wins. A first sample above 134 passes both checks in one pass
				      			// and ends at state 2. The state carries across files and is reset
				      			// only after each chart.
				      			if(temp_steril>121 && acquisita_banda == 0)
				      			{
				      			   acquisita_banda=1;
				      			   minuti_banda=minutes;
				      			   secondi_banda=seconds;
				      			}

				      			if(temp_steril>134 && acquisita_banda == 1)
				      			{
				      			   acquisita_banda=2;
				      			   minuti_banda=minutes;
				      			   secondi_banda=seconds;
				      			}

								// Copies up to six columns, and a missing column reuses its last
								// value. For example, a row with four fields keeps the previous
								// T.t and T.gen.
								for(int j=0; j<6; j++)
								{
									try
									{
										data[j]=tmpData[j];
										previousData[j]=data[j];
									}
									catch(ArrayIndexOutOfBoundsException e)
									{
										data[j]=previousData[j];
									}

								}

                                // Adding the points and data to series and represent them in the graph
							   s1.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), Float.parseFloat(data[0].trim()));
							   s4.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), Float.parseFloat(data[3].trim()));


							   // The other probes are only filled when all probes are shown
							   if(view_all_probes==1)
				                   {
								   s2.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), Float.parseFloat(data[1].trim()));
								   s3.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), Float.parseFloat(data[2].trim()));
								   s5.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), Float.parseFloat(data[4].trim()));
								   s6.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), Float.parseFloat(data[5].trim()));
                                   }								   
                                // Setting the Steril series
							   if(seriesType == 1)
							   {
							    s7.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), 121d);
							    s8.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), 125d);
							   }
							   else if(seriesType == 2)
							   {
							    s7.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), 134d);
							    s8.addOrUpdate(new Second(new Date(1900,1,1,hours, minutes, seconds)), 138d);
							   }
							   
							
							   // k counts the different points
							 k++;
							}
						}
						lineCounter.close();

						//adding series
						
						xyDataset1.addSeries(s1);
						xyDataset1.addSeries(s2);
						xyDataset1.addSeries(s3);
						xyDataset1.addSeries(s5);
						xyDataset1.addSeries(s6);
						if(seriesType != 0) {
							xyDataset1.addSeries(s7);
							xyDataset1.addSeries(s8);
						}
						xyDataset2.addSeries(s4);
						
						// A paired type-20 row replaces the header values using the same offsets.
						// It always sets errore and uses the state texts with the E02 suffix. Its
						// Operator offset is not read.
						if((!descriptionRow.equals(""))) {
							serialNumber = descriptionRow.substring(8, 11) + " " + descriptionRow.substring(11, 17);
							cycleNumber = Integer.parseInt(descriptionRow.substring(19, 27), 16);
							startDate = dateFormatTo.format(dateFormatFrom.parse(descriptionRow.substring(27, 41)));
							Start_data_time[i] = startDate;
							endDate = dateFormatTo.format(dateFormatFrom.parse(descriptionRow.substring(41, 55)));
							errore=1;
							switch (Integer.parseInt(descriptionRow.substring(59,63)))
							{
								case 0:
									cycleState="CICLO IN CORSO - E02";
								break;
								case 1:
									cycleState="CICLO COMPLETATO, CARICO STERILE - E02";
								break;
								case 2:
									cycleState="MANTENIMENTO ASCIUGATURA AVVIATO, CARICO STERILE NON PRELEVATO - E02";
								break;
								case 3:
									cycleState="TEST COMPLETATO, TASSO DI PERDITA OK - E02";
								break;
								case 4:
									cycleState="TEST COMPLETATO, CONTROLLARE ESITO SUL CARICO - E02";
								break;
								case 5:
									cycleState="ERROR NOT STERILE LOAD - E02";
								break;
								case 6:
									cycleState="STOP MANUALE, CARICO STERILE PER USO IMMEDIATO - E02";
								break;
								case 7:
									cycleState="STOP MANUALE - E02";
								break;
								case 8:
									cycleState="CARICO NON STERILE - E02";
								break;
								case 9:
									cycleState="SCONOSCIUTO - E02";
								break;
								default:
									cycleState="SCONOSCIUTO - E02";
								break;
								}

						}


                        // Determine the cycle title according to the cycle type
						graphTitle = serialNumber + " - " + cycleType + " - Cycle number: " + cycleNumber;

						// Operator is cleared after use so it does not reach the next cycle's
						// title.
						if (!Operator.isEmpty()) {

							graphTitle += "   START: " + Operator;

							Operator = "";

						}

						// Minutes below 10 get a leading zero, and hours always get one: 1 h 5 min
						// shows as 01:05' and 1 h 15 min as 01:15'.
						if( diffMinutes > 9) graphTitle = graphTitle + "   Cycle time:" + "0" + diffHours + ":" + diffMinutes + "'";
						else graphTitle = graphTitle + "   Cycle time:" + "0" + diffHours + ":" + "0" + diffMinutes + "'";

						graphEsito="Start: " + startDate + "        Stop: " + endDate + "        Result: " + cycleState;

						// The release name and result are added once and then cleared, so they
						// apply only to this cycle.
						if ((Esito_rilascio.contains("YES"))||(Esito_rilascio.contains("NO"))) {

							graphEsito += "        STOP: " + Nome_rilascio;
							graphEsito += "        Released? "+ Esito_rilascio;
							Esito_rilascio="";
							Nome_rilascio="";

						}

						// == works here because cycleType always holds one of the literals
						// assigned in the switch above, and those are interned. Helix and B&D
						// tests get no markers.
						if((cycleType == "HELIX TEST")||(cycleType == "B&D TEST"))
						{
							acquisita_banda=0;
							minuti_banda=0;
							secondi_banda=0;
						}	

						// Prion cycles use banda 3 for the second marker whichever threshold was
						// crossed. It still needs a non-zero band start minute to draw.
						if ((cycleType =="B134 PRION")||(cycleType =="B134 PRION RAPIDO")) {
							acquisita_banda=3;
						}
						// The chart gets the sample count k as its time range and the band state
						// gathered from this file. The state is then reset for the next file.
						addPDFPage(document, writer, createChart(xyDataset1,xyDataset2,graphTitle,graphEsito,seriesType,k,errore,minuti_banda,secondi_banda,acquisita_banda,view_all_probes));
						acquisita_banda=0;
						minuti_banda=0;
						secondi_banda=0;

					}

					catch (Exception e)
					{
						// Any failure while reading a file, including a malformed header, shows
						// the file name and error and ends the program.
						JOptionPane.showMessageDialog( null, "Unexpected failure - Please report to software owner this message:\n\n Filename: "+fileList[i].getName()+" Error: "+e.toString(), "Northwind Graph Generator v1.0.0.3 - Error", JOptionPane.ERROR_MESSAGE );
						System.exit(0);


					}

			}
			}
			// Closing the document finishes out.pdf. The split step below reads it under its new
			// name.
			document.close();
			
			// serialNumber holds the last processed cycle's serial, so one name serves the merged
			// pdf and every split file of this run.
			serialNumber = serialNumber.replace(" ", "_");//remove the empty spaces from the serial number
			
			File dir = new File("Pdf");
			if(!dir.exists()) dir.mkdir();
			File f1=new File ("out.pdf");
			if(f1.exists()){
			  File f2=new File("Pdf/"+serialNumber+".pdf");
			  // An existing merged pdf of the same name is deleted first. If that fails, the user
			  // is asked to close it and one more delete is tried.
			  if (f2.exists()) success = f2.delete();
			  if (success == false) {
					JOptionPane.showMessageDialog( null, "Write failed - Please close file: "+serialNumber+".pdf", "Graph Generator v1.0.0.3 - Error", JOptionPane.ERROR_MESSAGE );
					if (f2.exists()) {
						f2.delete();
						success = true;
					}
				}
			  if (!f1.renameTo(f2)) {//recupero nome stabilito per il pdf; out.pdf stays when that fails
					JOptionPane.showMessageDialog( null, "Write failed - Please close file: "+serialNumber+".pdf", "Graph Generator v1.0.0.3 - Error", JOptionPane.ERROR_MESSAGE );
					System.exit(0);
			  }
			  f1.delete();
			}
			// scorrimento_file walks fileList and scorrimento counts pages. Page scorrimento+1
			// matches the file because out.pdf got one page per non-type-20 file, in the same
			// order. Example: for files of types 00, 20 and 02, the loop takes file 0 for page 1,
			// skips file 1, then takes file 2 for page 2.
			scorrimento_file = 0;
			progressBar.setValue(0);
			scorrimento = 0;
			
			// Split the merged pdf into one file per cycle
			while (scorrimento_file<fileList.length) {

				if(fileList[scorrimento_file].getName().contains("_20")) {
																		scorrimento_file++;
				}
				// After a skip the index is checked again, since the skipped file may have been
				// the last.
				if (scorrimento_file < fileList.length) {
				progressBar.setValue(scorrimento_file);

				if(Start_data_time[scorrimento_file] != null)
				{
					// A stored start text of the form dd/MM/yyyy - HH:mm:ss becomes
					// dd_MM_yyyy_HH_mm_ss for the file name. With no stored date, the previous
					// startDate is reused.
					Start_data_time[scorrimento_file] = Start_data_time[scorrimento_file].replace(" ", "");
					Start_data_time[scorrimento_file] = Start_data_time[scorrimento_file].replace(":", "_");
					Start_data_time[scorrimento_file] = Start_data_time[scorrimento_file].replace("/", "_");
					startDate = Start_data_time[scorrimento_file].replace("-", "_");
				}

				// The name part mirrors cycleType with underscores. Types 20 and 21 fall to the
				// default here.
				switch (Integer.valueOf(fileList[scorrimento_file].getName().substring(6, 8)))
				{
				case 0:
					Nome_de_ciclo_potabile = "B134";
					break;
				case 1:
					Nome_de_ciclo_potabile = "B134_PRION";
					break;
				case 2:
					Nome_de_ciclo_potabile = "B121";
					break;
				case 3:
					Nome_de_ciclo_potabile = "B134_RAPIDO";
					break;
				case 4:
					Nome_de_ciclo_potabile = "B134_PRION_RAPIDO";
					break;
				case 10:
					Nome_de_ciclo_potabile = "VACUUM_TEST";
					break;
				case 11:
					Nome_de_ciclo_potabile = "HELIX_TEST";
					break;
				case 12:
					Nome_de_ciclo_potabile = "B&D_TEST";
					break;
				default:
					Nome_de_ciclo_potabile = "CYCLE NAME";
					break;
				}

				Nome_file_da_salvare = "Pdf/"+fileList[scorrimento_file].getName().substring(0,5)+"_"+serialNumber+"_"+Nome_de_ciclo_potabile+"_"+startDate+".pdf";

				// The merged pdf is opened again for every page, and splitPDF closes the output
				// stream it is given.
				splitPDF(new FileInputStream("Pdf/"+serialNumber+".pdf"), new FileOutputStream(Nome_file_da_salvare),scorrimento+1,scorrimento+1);

				scorrimento_file ++;
				scorrimento++;
				}
			}

		if( out != null) out.close();

		// A short pause before the window is hidden and released.
		Thread.sleep(1000);
		mainWindow.setVisible(false);
		mainWindow.dispose();

		}catch(IOException e) {
			// An IOException outside the per-file handler, such as one from opening out.pdf, shows
			// a write error and exits. A DocumentException leaves main.
			JOptionPane.showMessageDialog( null, "Write failed - please check write prevention switch, or close the pdf document!", "Northwind Graph Generator v1.0.0.3 - Error", JOptionPane.ERROR_MESSAGE );
			System.exit(0);
		}
	}


}
