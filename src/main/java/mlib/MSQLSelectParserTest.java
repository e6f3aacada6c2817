/*
 * Drives MSQLSelectParser over one sample SELECT statement and prints what each stage yields. The
 * statement is parsed once. The tree from getXO is then walked twice by trv, and each walk is
 * preceded by clearFlags and a mode initializer; the printouts after the walks show table names
 * and aliases, then up links. Finally the static getColumnNames reads the raw SQL, and reconstruct
 * rebuilds SQL text from the parsed form so it can be compared with the input.
 */
package mlib;

public class MSQLSelectParserTest {
	  /**
	   * Any exception from the run is printed rather than propagated, so main always reaches its
	   * end.
	   */
	  public static void main(String[] args) {
	  	try {
	  		MSQLSelectParserTest.test();
	  	}
	  	catch (Exception e) {
	  		e.printStackTrace();
	  	}
	  }
	  
	  private static void test() throws MException {
  		MSQLSelectParser msp = new MSQLSelectParser();
	  	// The samples cover nested and correlated subqueries, outer joins with mixed-case ON,
	  	// doubled quotes inside literals, and UNION both at top level and inside a subquery. They
	  	// also cover a derived table, GROUP BY with HAVING, DISTINCT, IN lists and function calls
	  	// whose arguments contain commas.
	  	String s1 = "select s1,       ( \nselect count(*) from VAModelItem c1 where c1.ModelId = m.ModelId) as C1  from VAItem i1, TKTicket t2 where columnA1 = (select r2.ReceiptId                     from VAReceipt r2                            left outer JOIN VAStock s11 on s11.c1 = r2.p1                              left outer JOIN VAStock s12 On s12.c1 = r2.p2                      where r2.ItemId = 'Hello''World' and r2.Test = (select '''''''' from Dual)                    order by r2.ReceiptId desc limit 1)   and columnB2 = (select x from dual union select y from dual)  order by s1 union select s3, 100 from dual2 d2";
	  	String s2 = "select e1.plusacacatid, e1.hasld, e1.item, e1.part, e1.rev, e1.companiesid,       concat('<xk name=ITEM>', '<v>', e2.itemnum, '</v>', '</xk>') as itemid,       e1.description, e1.langcode, e1.itemsetid, e1.serialformat, e1.cyclesperday, e1.vcrdt, e1.vludt, e1.vhbid  from plusacacat e1         left outer join item e2 on e2.itemid = e1.itemid";
	  	String s3 = "select count(*) from (select CatalogId from VACatalog) c";
	  	String s4 = "select count(*), LocationId  from VAItem where G-Tag is not null group by LocationId having count(*) > 1 order by LocationId desc";
	  	String s5 = "select Name, count(*) from DCFile group by Name having count(*) > 1";
	  	String s6 = "select i.ItemId, i.CacheBlockId, i.ItemVoucher, i.VRWID, i.LocationId, c.CatalogId, s.StockCode as StockCode, s.SegCode as SegCode,       a.AssetId as AssetId, l.LocName as LocName, c.ItemNumber, c.ItemRevision, a.AssetTag as AssetTag,       i.GTag, i.Serial, i.ItemName, c.Category, c.Classification, v.OEName as Vendor, m.OEName as Manufacturer, f.Name as SWCName,       i.ITAR, i.SchedB, i.USML, i.ECCN, i.HTS, i.DSP5ExpLicense, i.DSP5ExpDate, i.DSP73ExpLicense, i.DSP73ExpDate,       i.Qty, i.UOM, i.UnitPrice, i.SWCCheckDate, i.PONumber, i.Notes, i.VATTC, i.VCRDT,       i.AcqDateTime, i.ExtReference, i.TagsArchive, i.Custodian, i.NHA, i.AUVoucher,       i.ReconciledDateTime, i.ReconciledBy, i.Cond, i.CondCode, i.Disp, i.DispNotes  from VAItem i         left outer join VAAsset a on a.AssetId = i.AssetId         left outer join VALocation l on l.LocationId = i.LocationId         left outer join VAStock s on s.StockId = i.StockId         left outer join VASWC f on f.SWCId = i.SWCId, VACatalog c         left outer join VAOE v on v.OEId = c.VendorId         left outer join VAOE m on m.OEId = c.ManufacturerId where c.CatalogId = i.CatalogId   and i.Disp is null   and (c.ItemNumber > '01017629' or (c.ItemNumber = '01017629' and i.ItemId >= 2489))   and c.ItemNumber is not null order by c.ItemNumber, i.ItemId";
	  	String s7 = "select UserGroupId  from VSXUser where UserId = 1000 union select UserGroupId  from VSUserGroup where Name = 'Guest'";
	  	String s8 = "select *  from VALocation where LOCNAME like '%RACK%' and (LOCPROGRAM > 'PM-FW-SA' or (LOCPROGRAM = 'PM-FW-SA' and LOCATIONID >= 983)) and LOCPROGRAM is not null order by LOCPROGRAM, LOCATIONID";
	  	String s9 = "select u.*, z.timezonename as timezonename  from vsuser u left outer join systimezone z on z.systimezoneid = u.systimezoneid where (u.lastlogindatetime <= '2014-02-05 15:26:47') order by u.lastlogindatetime desc, u.userid";
	  	String s10 = "select distinct 'locchg', from_unixtime(c.VIndex DIV 1000) as ChgDate,       c.VSource, v1.LocName, v2.LocName, a.AssetTag, i.GTag  from HBC c, VAItem i         left outer join VAAsset a on a.AssetId = i.AssetId,       VALocation v1, VALocation v2 where from_unixtime(c.VIndex DIV 1000) > '2014-08-01'     and c.TableName = 'VAITEM'   and c.ColumnName = 'LOCATIONID'   and c.V2 is not null       and i.ItemId = c.IdentityId   and v1.LocationId = c.V1 and v2.LocationId = c.V2 order by ChgDate desc";
	  	String s11 = "select * from VAAV where AVN = *[EMAEAV1.AVN] and Operator = 'Started' order by AVDateTime desc, AVSeq desc";
	  	String s12 = "select PMNum  from PM where AssetNum = 'TEST1'   and MasterPM = 'TEST2'   and Status in         (select Value from SynonymDomain           where DomainId = 'PMSTATUS'             and MaxValue in ('CANCEL', 'INACTIVE'))   and (PLUSAStopDate is null or        PLUSAStopDate < to_date('2015-05-17 19:16:10', 'YYYY-MM-DD HH24:MI:SS'))";
	  	// Only s12 is parsed; assign another sample here to exercise a different statement shape.
	  	String sql = s12;
  		System.out.println("------ MSQLSelectParserTest ------\n");

  		// parse fills msp, and the print calls that follow take no arguments, so they report on
  		// the state it leaves.
  		msp.parse(sql);
  		msp.printSubs();
  		msp.printStructure();
  		
  		// clearFlags comes before each mode initializer and trv walk here, so both walks over
  		// getXO start from the same cleared flags.
  		msp.clearFlags();
  		msp.initializeMode$F$L();
  		msp.trv(msp.getXO());
  		msp.printTableNames();
  		msp.printAliasMap();

  		msp.clearFlags();
  		msp.initializeMode$W$U();

  		msp.trv(msp.getXO());
  		msp.printUpLinks();
  		
  		// getColumnNames is static and takes the raw sql string, so its result does not depend on
  		// msp or on the walks above.
  		System.out.println("\nPrimary Select Column Names -> " + MSQLSelectParser.getColumnNames(sql));
  		
  		// reconstruct runs after both walks on the same parser instance that produced the listings
  		// above.
  		String s = msp.reconstruct();
  		System.out.println("\n" + s);

  		System.out.println("\n------ ended ------");
	  }
}
