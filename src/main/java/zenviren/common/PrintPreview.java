/*
 * Builds a report from PrintObject settings with DynamicReports, or a chain of such reports, and
 * either shows it in the viewer or writes it to a PDF or XLS file. Each constructor stores the
 * connection, the settings and the target name, then hands doWork or doArrayWork to a SwingWorker
 * and starts it. An empty filename selects preview; otherwise fileReport picks the exporter from
 * the extension. Both paths go through build, which adds styles, columns, groups, subtotals,
 * charts and footers, and adds the data source last. Errors inside each stage are caught and
 * logged with their stack trace through TSObject.
 */
package zenviren.common;

import java.io.File;
import java.sql.Connection;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.group.ColumnGroupBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;

import org.apache.commons.lang3.exception.ExceptionUtils;

import static net.sf.dynamicreports.report.builder.DynamicReports.*;

public class PrintPreview {
    /**
     * Only one of po and poArray is set, depending on the constructor: doWork reads po and
     * doArrayWork reads poArray.
     */
    private PrintObject po;
    private PrintObject[] poArray;
    /**
     * Empty means show in the viewer; any other value is a target path whose extension selects the
     * export format.
     */
    private String filename = "";
    /**
     * Used for the logo configuration lookup in build and as the SQL data source when a
     * PrintObject has no JR data source.
     */
    private Connection conn = null;
    private SwingWorker worker;
    /**
     * Every call on it sits in a try block that swallows failures, so report building goes on when
     * no dialog is available.
     */
    private WaitDialog waitDialog = null;
    
    /**
     * Returns "Completed", or "Interrupted" if the thread's interrupt flag is found set after the
     * report was shown or written; Thread.interrupted clears the flag as it reads it.
     */
    Object doWork() {
    //This method contains the code that will take a while.
        try {
            try {
                if (filename.isEmpty()) {
                    build(po).show(false);
                } else {
                    fileReport(po,filename);
                }
            } catch (Throwable e) {
                TSObject tso = new TSObject();
                tso.logThis(tso.getHiddenService(),"error",ExceptionUtils.getStackTrace(e));
            } finally {
                // Stopping the dialog runs whether or not the report succeeded, and any failure
                // there is ignored.
                try{waitDialog.stop();} catch(Throwable e){}
            }
            
            //Check whether the thread was interrupted.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // The short sleep throws InterruptedException if an interrupt arrives now, which gives
            // the same "Interrupted" result.
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            return "Interrupted";
        }
        return "Completed";
    }
    
    /**
     * Same flow as doWork for an array of reports; only the preview path opens a WaitDialog, which
     * build updates with progress messages and which the finally block stops.
     */
    Object doArrayWork() {
    //This method contains the code that will take a while.
        try {
            try {
                if (filename.isEmpty()) {
                    waitDialog = new WaitDialog("Preparing report...");
                    build(poArray).show(false);
                } else {
                    fileReport(poArray,filename);
                }
            } catch (Throwable e) {
                TSObject tso = new TSObject();
                tso.logThis(tso.getHiddenService(),"error",ExceptionUtils.getStackTrace(e));
            } finally {
                try{waitDialog.stop();} catch(Throwable e){}
            } 
            
            //Check whether the thread was interrupted.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            return "Interrupted";
        }
        return "Completed";
    }
    
    /**
     * The filename is stored as given, so an empty string selects preview.
     */
    public PrintPreview (Connection conn, PrintObject po, String filename) {
        this.filename = filename;
        this.conn = conn;
        this.po = po;
        //Get the work done in the background so that we don't interfere with other processes
        worker = new SwingWorker () {
            @Override
            public Object construct() {
                // The worker's result is doWork's status string; finished is left empty, so that
                // status is not acted on.
                return doWork();
            }

            @Override
            public void finished() {

            }            
        };
        
        //Start all worker threads.
        worker.start();
    }
    
    /**
     * A null filename keeps the empty default and so selects preview.
     */
    public PrintPreview (Connection conn, PrintObject[] incomingPO, String filename) {
        if (filename != null) this.filename = filename;
        this.conn = conn;
        this.poArray = incomingPO;
        
        //Get the work done in the background so that we don't interfere with other processes
        worker = new SwingWorker () {
            @Override
            public Object construct() {
                return doArrayWork();
            }

            @Override
            public void finished() {

            }            
        };
        
        //Start all worker threads.
        worker.start();
    }
    
    /**
     * Assembles the builder in a fixed order and returns it even when a step fails; an exception
     * inside the main try stops the later steps, so the returned report may lack footers or a data
     * source.
     */
    private JasperReportBuilder build(PrintObject po) {
    JasperReportBuilder rpt = report();
    StyleBuilder boldStyle = stl.style().bold();
    StyleBuilder boldCenteredStyleTitle = stl.style(boldStyle).setHorizontalAlignment(HorizontalAlignment.CENTER).setFontSize(16);
    StyleBuilder boldCenteredStyle = stl.style(boldStyle).setHorizontalAlignment(HorizontalAlignment.CENTER);
    StyleBuilder boldRightStyle = stl.style(boldStyle).setHorizontalAlignment(HorizontalAlignment.RIGHT);
    StyleBuilder smallLeftStyle = stl.style().setHorizontalAlignment(HorizontalAlignment.LEFT).setItalic(Boolean.TRUE).setFontSize(8);
    StyleBuilder smallRightStyle = stl.style().setHorizontalAlignment(HorizontalAlignment.RIGHT).setItalic(Boolean.TRUE).setFontSize(8);
    // The logo path is read from the configuration key config~logoimagepath over the connection
    // and stored into the PrintObject before the title uses it; a failed lookup is only logged.
    try {
        //get logo location from the configuration
        TSObject tso = new TSObject();
        tso.setConnection(0,conn);
        po.setLogoLocation(tso.getValue(tso.getPrimaryIndex(),"config~logoimagepath"));
    } catch(Throwable e) {
        TSObject tso = new TSObject();
        tso.logThis(tso.getHiddenService(),"error",ExceptionUtils.getStackTrace(e));
    }    
    try {
        rpt
            .highlightDetailEvenRows()
            ;

        // A column header is added only when its text is non-empty.
        if (!po.getColumnHeader().isEmpty()) rpt.addColumnHeader(cmp.text(po.getColumnHeader()));            
        rpt.setColumnTitleStyle(po.getColumnTitleStyle());
        
        // The optional row-number column has a blank title and is added before the data columns,
        // so it comes first; setFixedColumns(3) fixes its width.
        if (po.isIndexVisible()) {
            TextColumnBuilder<Integer> rowNumberColumn = col.reportRowNumberColumn()
                .setFixedColumns(3)
                .setHorizontalAlignment(HorizontalAlignment.CENTER)
                .setTitle("")
                ;
            rpt.addColumn(rowNumberColumn);
        }

        for (int c=0; c < po.getColumns().length; c++) {
            try{waitDialog.setMessage("Adding columns...");} catch(Throwable e){}
            rpt.addColumn(po.getColumns()[c]);     
        }            
        
        if (po.getSortByColumns().length > 0) {
            rpt.sortBy(po.getSortByColumns());    
        }
        
        // Every group-by column becomes a group, in order; colGroup ends as the last one, so the
        // group header and footer attach to the innermost group. With groups [region, city] the
        // header goes on city.
        if (po.getGroupByColumns().length > 0) {
            ColumnGroupBuilder colGroup = null;
            for (int g=0; g < po.getGroupByColumns().length; g++) {
                colGroup = grp.group(po.getGroupByColumns()[g]);
                rpt.addGroup(colGroup);}
            rpt.setGroupStyle(po.getGroupByColumnsStyle()); 
            if (!po.getGroupHeader().isEmpty()) rpt.addGroupHeader(colGroup,cmp.text(po.getGroupHeader()).setStyle(boldStyle));
            if (!po.getGroupFooter().isEmpty()) rpt.addGroupFooter(colGroup,cmp.text(po.getGroupFooter()));
            // These sums sit at the header or footer of the first, outermost group.
            if (po.getGroupSubtotalsHeader().length > 0) {
                for (int gsh=0; gsh < po.getGroupSubtotalsHeader().length; gsh++){
                    rpt.addSubtotalAtFirstGroupHeader(sbt.sum(po.getGroupSubtotalsHeader()[gsh]));}
            }
            if (po.getGroupSubtotalsFooter().length > 0) {
                for (int gsf=0; gsf < po.getGroupSubtotalsFooter().length; gsf++){
                    rpt.addSubtotalAtFirstGroupFooter(sbt.sum(po.getGroupSubtotalsFooter()[gsf]));}
            }
        }
        
        // These subtotal lists are applied whether or not any group was added above; each listed
        // column is summed.
        for (int c=0; c < po.getSubtotalAtFirstGroupFooterColumns().length; c++) {
            rpt.addSubtotalAtFirstGroupFooter(sbt.sum(po.getSubtotalAtFirstGroupFooterColumns()[c]));     
        }
            
        rpt.setSubtotalStyle(po.getSubtotalStyle());
        
        for (int c=0; c < po.getSubtotalColumns().length; c++) {
            rpt.addSubtotalAtColumnFooter(sbt.sum(po.getSubtotalColumns()[c]));     
        }
        for (int c=0; c < po.getSubtotalAtLastGroupColumns().length; c++) {
            rpt.addSubtotalAtLastGroupFooter(sbt.sum(po.getSubtotalAtLastGroupColumns()[c]));     
        }
        // The summary gets a bold style with a one-point top border only when there are summary
        // totals to show.
        if (po.getSummaryTotals().length > 0) {
            rpt.setSummaryStyle(stl.style()
                .bold()
                .setTopBorder(stl.pen1Point())
                );
        }
        for (int c=0; c < po.getSummaryTotals().length; c++) {
            rpt.addSubtotalAtSummary(sbt.sum(po.getSummaryTotals()[c]));     
        }
        
        rpt.setPageFormat(po.getPageType(),po.getPageOrientation());

        // The title (logo at 80x20 beside the centered title, then the right-aligned company name)
        // is added only when a company name is set; with an empty company name the report has no
        // title at all.
        if (!po.getCompanyName().isEmpty()) {
            rpt.title(
                    cmp.horizontalFlowList()
                    .add(cmp.image(po.getLogoLocation()).setFixedDimension(80, 20)
                        , cmp.text(po.getReportTitle()).setStyle(boldCenteredStyleTitle)
                        ), 
                    cmp.text(po.getCompanyName()).setStyle(boldRightStyle)
                    );
        } 
            
        // Charts are appended to the summary band in this order: pie, 3D pie, then 3D bar.
        if (po.getPieChartBuilder().length > 0) {
            try{waitDialog.setMessage("Drawing pie chart...");} catch(Throwable e){}
            for (int c=0; c < po.getPieChartBuilder().length; c++) {
                rpt.addSummary(po.getPieChartBuilder()[c]);     
            }
        }
        if (po.getPie3DChartBuilder().length > 0) {
            try{waitDialog.setMessage("Drawing 3D pie chart...");} catch(Throwable e){}
            for (int c=0; c < po.getPie3DChartBuilder().length; c++) {
                rpt.addSummary(po.getPie3DChartBuilder()[c]);     
            }
        }
        if (po.getBar3DChartBuilder().length > 0) {
            try{waitDialog.setMessage("Drawing 3D bar chart...");} catch(Throwable e){}
            for (int c=0; c < po.getBar3DChartBuilder().length; c++) {
                rpt.addSummary(po.getBar3DChartBuilder()[c]);     
            }
        }
        // pageFooter sets the page X of Y band first; the left lines and then the right lines are
        // added after it.
        if (po.showPageXofY()) {
            try{waitDialog.setMessage("Inserting page number...");} catch(Throwable e){}
            rpt.pageFooter(cmp.pageXofY().setStyle(boldCenteredStyle)); 
        }
        for (String l : po.getLeftPageFooter()) {
            rpt.addPageFooter(cmp.text(l).setStyle(smallLeftStyle));}
        for (int r = 0; r < po.getRightPageFooter().length; r++) {
            rpt.addPageFooter(cmp.text(po.getRightPageFooter()[r]).setStyle(smallRightStyle));}
        
        rpt.setTextStyle(po.getTextStyle());
        
        //data source is set last: SQL query on the connection, or the supplied JR data source
        try{waitDialog.setMessage("Fetching data...");} catch(Throwable e){}
        if (po.getjRDataSource() == null) {rpt.setDataSource(po.getSelectSQL(),conn);}
        else {rpt.setDataSource(po.getjRDataSource());}
    } catch (Throwable e) {
        TSObject tso = new TSObject();
        tso.logThis(tso.getHiddenService(),"error",ExceptionUtils.getStackTrace(e));
    }
    
    return rpt;
    }

    /**
     * The format is the text after the last dot, matched case-sensitively: "out/sales.pdf" gives
     * "pdf". With no dot, lastIndexOf gives -1, so the whole name is compared; that and other
     * extensions such as "PDF" or "xlsx" match no case and nothing is written.
     */
    private void fileReport(PrintObject po, String filename) {
        File dest;
        dest = new File(filename);
        try {
            switch (filename.substring(filename.lastIndexOf(".")+1,filename.length())) {
                case "pdf" : 
                    // The exporter overwrites an existing file and closes it when done.
                    build(po).toPdf(export.pdfExporter(dest));
                    break;
                case "xls" :
                    build(po).toXls(export.xlsExporter(dest));
                    break;
            }
        } catch (Throwable e) {
            TSObject tso = new TSObject();
            tso.logThis(tso.getHiddenService(),"error",ExceptionUtils.getStackTrace(e));
        }
    }    

    /**
     * Array form with the same extension rules, exporting the chained report built by
     * build(PrintObject[]).
     */
    private void fileReport(PrintObject[] po, String filename) {
        File dest;
        dest = new File(filename);
        try {
            switch (filename.substring(filename.lastIndexOf(".")+1,filename.length())) {
                case "pdf" : 
                    build(po).toPdf(export.pdfExporter(dest));
                    break;
                case "xls" :
                    build(po).toXls(export.xlsExporter(dest));
                    break;
            }
        } catch (Throwable e) {
            TSObject tso = new TSObject();
            tso.logThis(tso.getHiddenService(),"error",ExceptionUtils.getStackTrace(e));
        }
    }    

    /**
     * po must hold at least one element, since po[0] is read outside the try; an empty array
     * throws, and doArrayWork logs it.
     */
    private JasperReportBuilder build(PrintObject[] po) {
        //the first report is the main one; the others follow it as subreports, each after a page break
        JasperReportBuilder rpt = build(po[0]);

        try {
            if (po.length > 1) {
                for (int p=1; p < po.length; p++) {
                    rpt.summary(cmp.pageBreak());
                    // Each later report is built in full, with its own logo lookup and data
                    // source, and placed in the main report's summary band, so it follows the main
                    // report's data and charts.
                    rpt.summary(cmp.subreport(build(po[p])));
                }
            }
        } catch (Throwable e) {
            TSObject tso = new TSObject();
            tso.logThis(tso.getHiddenService(),"error",ExceptionUtils.getStackTrace(e));
        }
        
    return rpt;        
    }
}
