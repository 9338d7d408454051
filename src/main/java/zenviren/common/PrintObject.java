/*
 * Holds the settings for one report built with DynamicReports. These cover page type and
 * orientation, text and column-title styles, and column builders for the detail, grouping, sorting
 * and several subtotal placements. They also cover charts, conditional styles, footer text, and
 * either a select string or a JasperReports data source. Callers fill it through setters or the
 * two add methods, then read it back through getters; nothing here builds or renders a report.
 * Array and list fields start empty rather than null, so a reader can loop over any field never
 * set. Setters and getters pass the stored references as they are, so changes made to a returned
 * array or list are seen by this object.
 */
package zenviren.common;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.chart.Bar3DChartBuilder;
import net.sf.dynamicreports.report.builder.chart.Pie3DChartBuilder;
import net.sf.dynamicreports.report.builder.chart.PieChartBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.style.ConditionalStyleBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.constant.PageOrientation;
import net.sf.dynamicreports.report.constant.PageType;
import net.sf.jasperreports.engine.JRDataSource;

public class PrintObject
{
	/**
	 * Text settings start as empty strings, not null, so readers can call string methods on them
	 * without a prior set.
	 */
	private String logoLocation = "";
	private String companyName = "";
	private String selectSQL = "";
	/**
	 * Starts as an empty array; addColumn grows it one slot per call and setColumns replaces it
	 * outright.
	 */
	private TextColumnBuilder[] columns = new TextColumnBuilder[0];
	private TextColumnBuilder[] groupByColumns = new TextColumnBuilder[0];
	private String groupHeader = "";
	private TextColumnBuilder[] groupSubtotalsHeader = new TextColumnBuilder[0];
	private String groupFooter = "";
	private TextColumnBuilder[] groupSubtotalsFooter = new TextColumnBuilder[0];
	private TextColumnBuilder[] sortByColumns = new TextColumnBuilder[0];
	private TextColumnBuilder[] subtotalColumns = new TextColumnBuilder[0];
	private TextColumnBuilder[] subtotalAtFirstGroupFooterColumns = new TextColumnBuilder[0];
	
	/**
	 * The only collection-like setting with no default: it stays null until setjRDataSource is
	 * called.
	 */
	private JRDataSource jRDataSource;
	private TextColumnBuilder[] summaryTotals = new TextColumnBuilder[0];
 private TextColumnBuilder[] subtotalAtLastGroupColumns = new TextColumnBuilder[0];
	/**
	 * Off by default, so a report reading this flag shows no index column unless a caller turns it
	 * on.
	 */
	private boolean indexVisible = false;
	

	public boolean isIndexVisible() {
		return indexVisible;
	}

	public void setIndexVisible(boolean indexVisible) {
		this.indexVisible = indexVisible;
	}



	public TextColumnBuilder[] getSubtotalAtLastGroupColumns() {
		return subtotalAtLastGroupColumns;
	}

	public void setSubtotalAtLastGroupColumns(
			TextColumnBuilder[] subtotalAtLastGroupColumns) {
		this.subtotalAtLastGroupColumns = subtotalAtLastGroupColumns;
	}





	/**
	 * A4 unless a caller changes it; read together with pageOrientation, which defaults to
	 * portrait.
	 */
	private PageType pageType = PageType.A4;

	public PageType getPageType() {
		return pageType;
	}


	public void setPageType(PageType pageType) {
		this.pageType = pageType;
	}

	public TextColumnBuilder[] getSummaryTotals() {
		return summaryTotals;
	}

	public void setSummaryTotals(TextColumnBuilder[] summaryTotals) {
		this.summaryTotals = summaryTotals;
	}

	
	public JRDataSource getjRDataSource() {
		return jRDataSource;
	}

	public void setjRDataSource(JRDataSource jRDataSource) {
		this.jRDataSource = jRDataSource;
	}


	public TextColumnBuilder[] getSubtotalAtFirstGroupFooterColumns() {
		return subtotalAtFirstGroupFooterColumns;
	}

	public void setSubtotalAtFirstGroupFooterColumns(
			TextColumnBuilder[] subtotalAtFirstGroupFooterColumns) {
		this.subtotalAtFirstGroupFooterColumns = subtotalAtFirstGroupFooterColumns;
	}

	private String reportTitle = "";
	private PageOrientation pageOrientation = PageOrientation.PORTRAIT;
	private String columnHeader = "";

	/**
	 * Exposed through setConditions and getConditions, whose names differ from the field's.
	 */
	private ConditionalStyleBuilder[] condition = new ConditionalStyleBuilder[0];

	/**
	 * On by default; read through showPageXofY() rather than an is- or get- accessor.
	 */
	private boolean showPageXofY = true;

	/**
	 * The right footer is a fixed array replaced whole, while the left footer is a list a caller
	 * can append to through the returned reference.
	 */
	private String[] rightPageFooter = new String[0];

	private List<String> leftPageFooter = new ArrayList<>();
	/**
	 * Body text defaults to a 9-point font with no other settings.
	 */
	private StyleBuilder textStyle = DynamicReports.stl.style().setFontSize(9);
	private StyleBuilder subtotalStyle = DynamicReports.stl.style().bold();
	/**
	 * Column titles default to a 1-point border, light gray background, and 8-point bold text
	 * centered horizontally.
	 */
	private StyleBuilder columnTitleStyle = DynamicReports.stl.style().setBorder(DynamicReports.stl.pen1Point()).setBackgroundColor(Color.LIGHT_GRAY)
            .setFontSize(8).bold().setHorizontalAlignment(HorizontalAlignment.CENTER);
	
	public StyleBuilder getColumnTitleStyle() {
		return columnTitleStyle;
	}

	public void setColumnTitleStyle(StyleBuilder columnTitleStyle) {
		this.columnTitleStyle = columnTitleStyle;
	}

	public StyleBuilder getTextStyle() {
		return textStyle;
	}
	/**
	 * Chart arrays default to empty, so a report reading them adds no charts unless a caller sets
	 * them.
	 */
	private Bar3DChartBuilder[] bar3DChartBuilder = new Bar3DChartBuilder[0];
	private PieChartBuilder[] pieChartBuilder = new PieChartBuilder[0];
	private Pie3DChartBuilder[] pie3DChartBuilder = new Pie3DChartBuilder[0];
	public Pie3DChartBuilder[] getPie3DChartBuilder() {
		return pie3DChartBuilder;
	}

	/**
	 * The parameter name differs from the field only in letter case, which is why the assignment
	 * needs no this qualifier.
	 */
	public void setPie3DChartBuilder(Pie3DChartBuilder[] pie3dChartBuilder) {
		pie3DChartBuilder = pie3dChartBuilder;
	}

	public PieChartBuilder[] getPieChartBuilder() {
		return pieChartBuilder;
	}

	public void setPieChartBuilder(PieChartBuilder[] pieChartBuilder) {
		this.pieChartBuilder = pieChartBuilder;
	}

	public Bar3DChartBuilder[] getBar3DChartBuilder() {
		return bar3DChartBuilder;
	}

	public void setBar3DChartBuilder(Bar3DChartBuilder[] bar3dChartBuilder) {
		bar3DChartBuilder = bar3dChartBuilder;
	}

	public void setTextStyle(StyleBuilder textStyle) {
		this.textStyle = textStyle;
	}

	/**
	 * Appends by copying into an array one slot longer. With two columns, a new array of length 3
	 * is made, indices 0 and 1 are copied, and the new column lands at index 2. Each call copies
	 * every existing element. If setColumns stored null, reading its length here throws a
	 * NullPointerException.
	 */
	public void addColumn(TextColumnBuilder column)
	{
		TextColumnBuilder[] tempColumns = columns;
		columns = new TextColumnBuilder[tempColumns.length + 1];
		for (int t=0; t < tempColumns.length; t++)
		{
			columns[t] = tempColumns[t];
		}
		columns[tempColumns.length] = column;
	}
	
	/**
	 * Stores the caller's array itself; a later addColumn copies its contents into a new array and
	 * leaves the caller's array unchanged.
	 */
	public void setColumns(TextColumnBuilder[] columns)
	{
		this.columns = columns;
	}

	public TextColumnBuilder[] getColumns()
	{
		return columns;
	}
	
	public void setSortByColumns(TextColumnBuilder[] incomingSortByColumns) {
		sortByColumns = incomingSortByColumns;
	}
	
	public TextColumnBuilder[] getSortByColumns() {
		return sortByColumns;
	}

	
	public void setGroupByColumns(TextColumnBuilder[] incomingGroupByColumns) {
		groupByColumns = incomingGroupByColumns;
	}
	
	public TextColumnBuilder[] getGroupByColumns() {
		return groupByColumns;
	}

	
	public void setGroupSubtotalsHeader(TextColumnBuilder[] incomingGroupSubtotalsHeader) {
		groupSubtotalsHeader = incomingGroupSubtotalsHeader;
	}
	
	public TextColumnBuilder[] getGroupSubtotalsHeader() {
		return groupSubtotalsHeader;
	}

	
	
	public void setGroupSubtotalsFooter(TextColumnBuilder[] incomingGroupSubtotalsFooter) {
		groupSubtotalsFooter = incomingGroupSubtotalsFooter;
	}
	
	public TextColumnBuilder[] getGroupSubtotalsFooter() {
		return groupSubtotalsFooter;
	}

	
	
	public void setSelectSQL(String incomingSelectSQL)
	{
		selectSQL = incomingSelectSQL;
	}
	
	public String getSelectSQL()
	{
		return selectSQL;
	}
	
	public void setCompanyName(String incomingCompanyName)
	{
		companyName = incomingCompanyName;
	}
	
	public String getCompanyName()
	{
		return companyName;
	}

	
	public void setReportTitle(String incomingReportTitle)
	{
		reportTitle = incomingReportTitle;
	}
	
	public String getReportTitle()
	{
		return reportTitle;
	}

	
	public void setPageOrientation(PageOrientation incomingPageOrientation)
	{
		pageOrientation = incomingPageOrientation;
	}
	
	public PageOrientation getPageOrientation()
	{
		return pageOrientation;
	}

	
	/**
	 * Same append-by-copy as addColumn, applied to subtotalColumns. Starting from empty, three
	 * calls give arrays of length 1, 2 and 3 in turn, with order of insertion kept.
	 */
	public void addSubtotalColumn(TextColumnBuilder column)
	{
		TextColumnBuilder[] tempColumns = subtotalColumns;
		subtotalColumns = new TextColumnBuilder[tempColumns.length + 1];
		for (int t=0; t < tempColumns.length; t++)
		{
			subtotalColumns[t] = tempColumns[t];
		}
		subtotalColumns[tempColumns.length] = column;
	}
	
	/**
	 * Replaces the whole array, dropping anything added earlier through addSubtotalColumn.
	 */
	public void setSubtotalColumns(TextColumnBuilder[] incomingSubtotalColumns)
	{
		subtotalColumns = incomingSubtotalColumns;
	}

	public TextColumnBuilder[] getSubtotalColumns()
	{
		return subtotalColumns;
	}
	
	
	
	public void setColumnHeader(String incomingColumnHeader)
	{
		columnHeader = incomingColumnHeader;
	}
	
	public String getColumnHeader()
	{
		return columnHeader;
	}

	
	public void setConditions(ConditionalStyleBuilder[] incomingConditions)
	{
		condition = incomingConditions;
	}
	
	public ConditionalStyleBuilder[] getConditions()
	{
		return condition;
	}

	
	public void setGroupHeader(String incomingGroupHeader)
	{
		groupHeader = incomingGroupHeader;
	}
	
	public String getGroupHeader()
	{
		return groupHeader;
	}

	
	public void setGroupFooter(String incomingGroupFooter)
	{
		groupFooter = incomingGroupFooter;
	}
	
	public String getGroupFooter()
	{
		return groupFooter;
	}

	
	public void setLogoLocation(String incomingLogoLocation)
	{
		logoLocation = incomingLogoLocation;
	}
	
	public String getLogoLocation()
	{
		return logoLocation;
	}

	
	/**
	 * Stores the array reference as given, so a null here replaces the empty default.
	 */
	public void setRightPageFooter(String[] incomingRightPageFooter)
	{
		rightPageFooter = incomingRightPageFooter;
	}

	
	public StyleBuilder getSubtotalStyle() {
		return subtotalStyle;
	}

	public void setSubtotalStyle(StyleBuilder subtotalStyle) {
		this.subtotalStyle = subtotalStyle;
	}

	public String[] getRightPageFooter()
	{
		return rightPageFooter;
	}
	
	/**
	 * Keeps the caller's list object, so items the caller adds to it later also appear in what
	 * getLeftPageFooter returns.
	 */
	public void setLeftPageFooter(List<String> incomingLeftPageFooter)
	{
		leftPageFooter = incomingLeftPageFooter;
	}

	public List<String> getLeftPageFooter()
	{
		return leftPageFooter;
	}

	public void setShowPageXofY(boolean incomingShowPageXofY)
	{
		showPageXofY = incomingShowPageXofY;

	}

	/**
	 * Returns the flag as last set, true when never set.
	 */
	public boolean showPageXofY()
	{
		return showPageXofY;
	}

	/**
	 * Bold by default, the same default as subtotalStyle, but a separate builder, so changing one
	 * setting leaves the other as it was.
	 */
	private StyleBuilder groupByColumnsStyle = DynamicReports.stl.style().bold();

	public StyleBuilder getGroupByColumnsStyle() {
		return groupByColumnsStyle;
	}

	public void setGroupByColumnsStyle(StyleBuilder groupByColumnsStyle) {
		this.groupByColumnsStyle = groupByColumnsStyle;
	}
}
