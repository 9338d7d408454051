/*
 * Runs PrintPreview on a MariaDB sales table built once before all tests and checks the files it
 * writes. The sales() and stock() builders return fresh PrintObject settings, and each test hands
 * them to a new PrintPreview with an output path. finish() then blocks on the preview's private
 * worker until the background rendering ends, and the PDF or XLS is read back with PDFBox or POI.
 * The static connection and temp folder are shared by every test and must exist before any of them
 * runs. With an empty path a viewer window appears instead of a file.
 */
package zenviren.common;

import static net.sf.dynamicreports.report.builder.DynamicReports.cht;
import static net.sf.dynamicreports.report.builder.DynamicReports.col;
import static net.sf.dynamicreports.report.builder.DynamicReports.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;

import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reports written by PrintPreview from SQL on MariaDB and from a JRDataSource. */
class ReportTest {

    @TempDir
    static File dir;

    /**
     * Opened in salesDatabase and closed in close; every PrintPreview in this class reads through
     * it.
     */
    private static Connection conn;

    @BeforeAll
    static void salesDatabase() throws Throwable {
        // Dropping and recreating the database keeps earlier runs' rows out, so the sums stay
        // fixed.
        TestSupport.freshDatabase("tsl_report");
        conn = TestSupport.connect("tsl_report");
        conn.createStatement().execute("create table sales (region varchar(20), item varchar(20), amount int)");
        // Region totals are North 10 + 5 = 15 and South 3 + 7 = 10, with a grand total of 25; the
        // PDF test looks for 15 and 25.
        conn.createStatement().execute("insert into sales values ('North', 'Apples', 10), ('South', 'Plums', 3),"
                + " ('North', 'Pears', 5), ('South', 'Figs', 7)");
        // The logo comes from the classpath and is copied to a real file, whose path is then
        // stored as the config~logoimagepath setting of database index 0.
        File logo = new File(dir, "logo.png");
        Files.copy(ReportTest.class.getResourceAsStream("/zenviren/images/tslogo.png"), logo.toPath());
        TestSupport.tso("tsl_report").setValue(0, "config~logoimagepath", logo.getPath());
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    /** Sales by region: every PrintObject setting that a sales report uses. */
    private static PrintObject sales() {
        // The field names must match the column labels of the select in setSelectSQL, or the
        // columns have no data to bind.
        TextColumnBuilder<String> region = col.column("Region", "region", type.stringType());
        TextColumnBuilder<String> item = col.column("Item", "item", type.stringType());
        TextColumnBuilder<Integer> amount = col.column("Amount", "amount", type.integerType());
        PrintObject po = new PrintObject();
        po.setReportTitle("Sales by Region");
        po.setCompanyName("Test Co");
        // The rows are sorted and grouped by region, with an amount subtotal under each group and
        // a summary total at the end, which yields 15 and 25.
        po.setColumns(new TextColumnBuilder[]{region, item, amount});
        po.setIndexVisible(true);
        po.setSortByColumns(new TextColumnBuilder[]{region});
        po.setGroupByColumns(new TextColumnBuilder[]{region});
        po.setGroupSubtotalsFooter(new TextColumnBuilder[]{amount});
        po.setSummaryTotals(new TextColumnBuilder[]{amount});
        // One pie chart, keyed by item, that uses amount as its series.
        po.setPieChartBuilder(new net.sf.dynamicreports.report.builder.chart.PieChartBuilder[]{
            cht.pieChart().setKey(item).series(cht.serie(amount))});
        // The left footer is given as a mutable List and the right footer as an array.
        po.setLeftPageFooter(new ArrayList<>(List.of("Printed for the test")));
        po.setRightPageFooter(new String[]{"Right footer"});
        po.setSelectSQL("select region, item, amount from sales");
        return po;
    }

    /**
     * A one-column report over the distinct items; it is used alone and as the second report of a
     * batch.
     */
    private static PrintObject stock() {
        PrintObject po = new PrintObject();
        po.setReportTitle("Stock List");
        po.setCompanyName("Test Co");
        po.addColumn(col.column("Item", "item", type.stringType()));
        po.setSelectSQL("select distinct item from sales");
        return po;
    }

    /**
     * The worker is read by reflection, and the call waits at most 120 seconds for it, so a hung
     * render ends the test instead of blocking it.
     */
    private static void finish(PrintPreview preview) throws Exception {
        TestSupport.<SwingWorker>field(preview, "worker").get(120, TimeUnit.SECONDS);
    }

    /**
     * Extracts the text from page fromPage (1-based) to the last page, so 2 skips only the first
     * page.
     */
    private static String pdfText(File pdf, int fromPage) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDFTextStripper text = new PDFTextStripper();
            text.setStartPage(fromPage);
            return text.getText(doc);
        }
    }

    @Test
    void aReportFromSqlIsWrittenToPdfAndXls() throws Exception {
        File pdf = new File(dir, "sales.pdf");
        finish(new PrintPreview(conn, sales(), pdf.getPath()));
        String text = pdfText(pdf, 1);
        for (String expected : new String[]{"Sales by Region", "Test Co", "North", "Pears", "15", "25",
            "Printed for the test", "Right footer"}) {
            assertTrue(text.contains(expected), expected + " in " + text);
        }

        // Only the extension of the path differs from the PDF run, and the result must open as an
        // HSSF (.xls) workbook.
        File xls = new File(dir, "sales.xls");
        finish(new PrintPreview(conn, sales(), xls.getPath()));
        List<String> cells = new ArrayList<>();
        // All cells of the first sheet are collected as strings, and containsAll ignores their
        // order and position.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            for (Row row : book.getSheetAt(0)) {
                for (Cell cell : row) {
                    cells.add(cell.toString());
                }
            }
        }
        assertTrue(cells.containsAll(List.of("North", "South", "Apples", "Plums", "Pears", "Figs")), cells.toString());
    }

    @Test
    void aReportFromADataSource() throws Exception {
        PrintObject po = stock();
        // Quinces is not in the sales table, so seeing it proves that the rows came from the data
        // source and not from the select.
        po.setjRDataSource(new JRMapCollectionDataSource(List.of(Map.of("item", "Quinces"), Map.of("item", "Figs"))));
        File pdf = new File(dir, "source.pdf");
        finish(new PrintPreview(conn, po, pdf.getPath()));
        String text = pdfText(pdf, 1);
        assertTrue(text.contains("Quinces") && text.contains("Figs"), text);
    }

    @Test
    void severalReportsGoIntoOnePdfEachAfterAPageBreak() throws Exception {
        File pdf = new File(dir, "both.pdf");
        finish(new PrintPreview(conn, new PrintObject[]{sales(), stock()}, pdf.getPath()));
        assertTrue(pdfText(pdf, 1).contains("Sales by Region"));
        // Page 2 onward must lack the sales title but hold the stock title, so the second report
        // begins on a new page.
        String later = pdfText(pdf, 2);
        assertFalse(later.contains("Sales by Region"), later);
        assertTrue(later.contains("Stock List"), later);
    }

    @Test
    void thePreviewOfSeveralReportsShowsTheWaitDialogThenTheViewer() throws Exception {
        // With an empty path no file is written, and the output goes to a viewer window.
        PrintPreview preview = new PrintPreview(conn, new PrintObject[]{sales(), stock()}, "");
        // The wait dialog is recognised as a showing JDialog whose first JLabel carries an icon.
        Window wait = TestSupport.window(w -> w instanceof JDialog && TestSupport.find((JDialog) w, JLabel.class) != null
                && TestSupport.find((JDialog) w, JLabel.class).getIcon() != null);
        finish(preview);
        // The viewer is disposed before the assertions, so the window is closed whatever they
        // find.
        JasperViewer viewer = TestSupport.window(JasperViewer.class);
        viewer.dispose();
        // By the time the viewer shows, the wait dialog must be hidden.
        assertFalse(wait.isShowing());
        assertEquals(JasperViewer.class, viewer.getClass());
    }
}
