/*
 * Parses a SQL select statement into a tree of XO nodes, each holding a map from the node's name
 * to its text, and then reads, edits and rebuilds that tree. parse hides string literals,
 * collapses whitespace, strips directives and replaces each parenthesised block with an &&XQL
 * substitute key. parseSelect then splits the text into Columns, From, Where, GroupBy, Having and
 * OrderBy children and expands every substitute into a nested Select or Union node. The
 * initializeMode methods append letters to iFlags and create the collections that trv fills; the
 * add and remove methods change clause text in place, and reconstruct rebuilds indented SQL with
 * substitutes and literals put back. parse must run before any other instance call, and iFlags
 * must be set through clearFlags or an initializeMode method before trv.
 */
package mlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSQLSelectParser
{
    /**
     * Delegates to the directives parsed out of the statement, so parse must have run first or
     * iDirectives is still null.
     */
    public boolean hasDirectives() { return iDirectives.hasDirectives(); }
    public ArrayList<String> getDirectives() { return iDirectives.getDirectives(); }
    public XO getXO() { return iXO; }
    /**
     * Per-node store: the key equal to the node's name holds its text, "Primary" holds a String[]
     * {table, alias} set by trv$L$T, and "All" marks a union branch that followed "union all".
     */
    private class SQLMap extends HashMap<String, Object> { }
    
    /**
     * Marks the keys that stand in for parenthesised blocks; trv$L$T skips any table name starting
     * with "&&" for this reason.
     */
    public static final String iPrefix   = "&&XQL";
    private MText iText;
    private MSQLDirectives iDirectives;
    /**
     * Maps each substitute key to its block text; parseSelect strips one pair of outer parentheses
     * from that text when present.
     */
    private TreeMap<String, String> iSubs;
    private XO iXO;

    // set mode using initializeMode$Z methods below
    private String iFlags;       // flags are $C $M $F $L $T $W $U $V
    
    // $C columnName mode variables
    private HashMap<String, String> iCNMap;

    // $L tablename mode variables
    private ArrayList<String> iENNames;
    private HashMap<String, String> iENMap1; // alias  => tablename
    private HashMap<String, String> iENMap2; // tablename => alias

    // $T translation mode variables
    private HashMap<String, String> iTransTableNames;

    // $U uplink mode variables
    public static final String iUpLinkPattern = "[a-z0-9.]+\\s*=\\s*\\*?\\[[a-z0-9-]+\\.[a-z0-9]+\\]";
    /**
     * The three uplink lists are parallel: entry i of each describes the same match in a where
     * clause.
     */
    private ArrayList<String> iUpLinkColumnNames;
    private ArrayList<String> iUpLinks;
    private ArrayList<String> iUpLinkFlags;

    // $V system value mode variables
    public static final String iSystemValuePattern = "[a-z0-9.]+\\s*=\\s*\\*?\\[[a-z0-9:]+\\]";
    /**
     * Parallel lists like the uplink ones: index i of the three lists belongs to one system-value
     * match.
     */
    private ArrayList<String> iSystemValueColumnNames;
    private ArrayList<String> iSystemValues;
    private ArrayList<String> iSystemValueFlags;

    // Parenthesised blocks are replaced by &&XQLn substitutes; the statement is then
    // broken into a tree of [Select]/[Union] nodes with [Columns] [From] [Where] ... children,
    // and each substitute found in a component becomes a nested [Select] node.

    public void parse(String s) throws MException
    {
        // Fresh text and directive holders on each call, so a second parse replaces the tree and
        // substitutes; the mode collections are not reset here.
        iText = new MText();
        iDirectives = new MSQLDirectives();
        s = s.trim();
        iText.setText(s);
        // Literals are taken out before whitespace is collapsed and keywords are searched, so
        // spaces and words inside quoted strings survive and can't be mistaken for clauses.
        iText.breakoutSQLStringLiterals();
        s = iText.getText();
        // Collapsing every whitespace run to one blank is what lets SQLIndexOf find keywords
        // padded by single spaces, such as " group by ".
        s = s.replaceAll("[ \r\n\t]+", " ");
        s = iDirectives.parse(s);

        // Makes a subquery block start with "select" right after its parenthesis, so once
        // parseSelect strips the parenthesis the column slice that skips "select " lines up.
        s = s.replace("( select ", "(select ");
        iText.setText(s);
        iText.breakoutSQLParenthesisBlocks(iPrefix);
        iSubs = iText.getSubsMap();
        String s2 = iText.getText();
        // The root starts as Select; parseSelect renames it to Union if the top level text
        // contains a union.
        iXO = addNode(null, "Select", s2);
        parseSelect(iXO, s2);
    }

    /**
     * Creates a child of p (or a parentless root when p is null) and stores s in its map under its
     * own name, which is where every reader of node text looks.
     */
    private XO addNode(XO p, String name, String s)
    {
        XO c = new XO(p);
        if (p != null) p.add(c);  // top level root Select has no parent
        c.setName(name);
        SQLMap m = new SQLMap();
        m.put(name, s);
        c.setClientObject(m);
        return c;
    }

    private void parseSelect(XO p, String s) throws MException
    {
        // A "(*)" block, as in count(*), gets no children and stays plain text.
        if (s.equals("(*)")) return;
        if (s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') 
            s = s.substring(1, s.length() - 1);
        // if no "select" or from; a block inside a clause, such as extract(year from d), needs no
        // from to be plain text
        boolean block = p.parent() != null && !p.parent().getName().equals("Union");
        // Text with no select, or a clause block, is not a query: only the substitutes inside it
        // are expanded as children.
        if (!hasSelectKeyword(s) && (block || !hasFromKeyword(s))) 
        {
            exp2(p, s);  // with ()'s: (&&XQL1, &&XQL2)
            return;
        }

        // if union
        if (s.toLowerCase().contains(" union ")) 
        {
            // Union is tested before the select and from checks, so each branch is validated on
            // its own. A branch after "union all" keeps "all" under All and is parsed without it.
            String[] ss = s.split("(?i) union ");
            p.setName("Union");
            for (String cc : ss)
            {
                // After the split, "union all x" leaves a branch starting with "all ".
                boolean all = cc.toLowerCase().startsWith("all ");
                if (all) cc = cc.substring(4);
                XO pp = addNode(p, "Select", cc);
                if (all) ((SQLMap) pp.getClientObject()).put("All", "all ");
                parseSelect(pp, cc);
            }
            return;
        }


        // if no select keyword
        if (!hasSelectKeyword(s)) throw new MException("[MSQLSelectParser] Error: SQL must start with 'select'");

        // if no from keyword
        if (!hasFromKeyword(s)) throw new MException("[MSQLSelectParser] Error: SQL Select must contain a 'from' keyword");

        // Subqueries and literals are hidden, so the first padded match of each keyword belongs to
        // this level; -1 marks a missing keyword. The clauses are assumed to appear in the usual
        // order.
        int ifrom = SQLIndexOf(s, "from");
        int iwhere = SQLIndexOf(s, "where");
        int igroup = SQLIndexOf(s, "group by");
        int ihaving = SQLIndexOf(s, "having");
        int iorder = SQLIndexOf(s, "order by");

        // Skips "select " (six letters plus one blank). For "select a from t where x = 1 order by
        // a", ifrom is 9 and Columns is "a".
        String ss = s.substring("select".length() + 1, ifrom).trim();
        addNode(p, "Columns", ss);

        // Absent keywords are passed as -1 and s.length() serves as the end when no later clause
        // exists; in the example From runs from 14 to iwhere 16, giving "t".
        int imin = MInteger.min_positive(new int[] {iwhere, igroup, ihaving, iorder, s.length()});
        ss = s.substring(ifrom + "from".length() + 1, imin).trim();
        addNode(p, "From", ss);

        if (iwhere != -1)
        {
            imin = MInteger.min_positive(new int[] {igroup, ihaving, iorder, s.length()});
            // In the example Where runs from 16 + 6 = 22 to iorder 28, giving "x = 1".
            ss = s.substring(iwhere + "where".length() + 1, imin).trim();
            addNode(p, "Where", ss);
        }

        if (igroup != -1)
        {
            imin = MInteger.min_positive(new int[] {ihaving, iorder, s.length()});
            ss = s.substring(igroup + "group by".length() + 1, imin).trim();
            addNode(p, "GroupBy", ss);
        }

        if (ihaving != -1)
        {
            imin = MInteger.min_positive(new int[] {iorder, s.length()});
            ss = s.substring(ihaving + "having".length() + 1, imin).trim();
            addNode(p, "Having", ss);
        }

        if (iorder != -1)
        {
            // OrderBy is the last clause, so it runs to the end: from 28 + 9 = 37, giving "a".
            ss = s.substring(iorder + "order by".length() + 1).trim();
            addNode(p, "OrderBy", ss);
        }
        
        // branches and sub children nodes
        exp1(p, "Columns");
        exp1(p, "From");
        exp1(p, "Where");
        exp1(p, "GroupBy");
        exp1(p, "Having");
        exp1(p, "OrderBy");
    }

    private boolean hasSelectKeyword(String s)
    {
        // Only the first six characters are compared, case-insensitively, and the text must be
        // longer than "select" itself.
        if (s.trim().length() > "select".length() && s.trim().substring(0, "select".length()).equalsIgnoreCase("select")) return true;
        return false;
    }

    private boolean hasFromKeyword(String s)
    {
        if (SQLIndexOf(s, "from") != -1) return true;
        return false;
    }

    /**
     * Returns the index of the keyword itself (one past the padding blank), or -1. For "select a
     * from t" and "from" it finds " from " at 8 and returns 9; a keyword at the very start or end,
     * lacking a blank on one side, is not found.
     */
    public static int SQLIndexOf(String s, String w)
    {
        w = " " + w.toLowerCase() + " ";
        int i = s.toLowerCase().indexOf(w);
        return i > -1 ? i + 1 : i;
    }

    private void exp1(XO p, String name) throws MException
    {
        XO c1 = getChild(p, name);
        if (c1 == null) return;
        // The clause text was stored under the clause's own name by addNode.
        String s = (String) ((SQLMap) c1.getClientObject()).get(name);
        exp2(c1, s);
    }

    private void exp2(XO c1, String s) throws MException
    {
        // Each substitute key found in s becomes a Select child whose block text is parsed
        // recursively, so nesting depth follows parenthesis depth.
        ArrayList<String> ss = MText.subs(s, iPrefix);
        for (String cc : ss)
        {
            XO pp = addNode(c1, "Select", cc);
            parseSelect(pp, iSubs.get(cc));
        }
    }

    ////////////// Mode $C and $M support ///////////////////

    public XO getChild(XO p, String name)
    {
        if (p.hasChildren())
        {
            for (XO c : p)
            {
                if (c.getName().equals(name)) return c;
            }
        }

        return null;
    }
    
    /**
     * Only the mode letters are cleared; collections filled by earlier traversals keep their
     * contents.
     */
    public void clearFlags() { iFlags = ""; }

    public void initializeMode$C$M()
    {
        // Filled by trv$C with upper-case column names or aliases mapped to the column expression.
        iCNMap = new HashMap<String, String>();
        iFlags += "$C$M";
    }
    
    public HashMap<String, String> getCNMap()
    {
        return iCNMap;
    }

    ////////////// Mode $F and $L support ///////////////////

    public void initializeMode$F$L()
    {
        iENNames = new ArrayList<String>();
        iENMap1 = new HashMap<String, String>();
        iENMap2 = new HashMap<String, String>();
        iFlags += "$F$L";
    }

    /**
     * Primary entry of the root node; null unless trv ran with $L.
     */
    public String[] getPrimary()
    {
        return getPrimary(getXO());
    }

    public String[] getPrimary(XO p)
    {
        // Holds {table, alias} from the first table trv$L$T met in this node's From; the alias is
        // null when none was written.
        return (String[]) ((SQLMap) p.getClientObject()).get("Primary");
    }

    public void setPrimary(XO p, String[] ss)
    {
        ((SQLMap) p.getClientObject()).put("Primary", ss);
    }

    public ArrayList<String> getENNames()
    {
        return iENNames;
    }

    public HashMap<String, String> getENMap1()
    {
        return iENMap1;
    }

    public HashMap<String, String> getENMap2()
    {
        return iENMap2;
    }

    /**
     * $T rewrites each From clause, replacing table names by their values in map; $F is added as
     * well because only the From walk reaches the table names.
     */
    public void initializeMode$F$T(HashMap<String, String> map)
    {
        iTransTableNames = map;
        iFlags += "$F$T";
    }

    public int getUpLinksSize()
    {
        // Zero when the uplink mode was never initialized, so callers can loop without checking
        // the mode.
        if (iUpLinks == null) return 0;
        return iUpLinks.size();
    }

    public String getUpLinkColumnName(int i)
    {
        return iUpLinkColumnNames.get(i);
    }

    public String getUpLink(int i)
    {
        return iUpLinks.get(i);
    }

    public String getUpLinkFlag(int i)
    {
        return iUpLinkFlags.get(i);
    }

    public void initializeMode$W$U()
    {
        iUpLinkColumnNames = new ArrayList<String>();
        iUpLinks = new ArrayList<String>();
        iUpLinkFlags = new ArrayList<String>();
        iFlags += "$W$U";
    }

    public int getSystemValuesSize()
    {
        // Zero when the system-value mode was never initialized.
        if (iSystemValues == null) return 0;
        return iSystemValues.size();
    }

    public String getSystemValueColumnName(int i)
    {
        return iSystemValueColumnNames.get(i);
    }

    public String getSystemValue(int i)
    {
        return iSystemValues.get(i);
    }

    public String getSystemValueFlag(int i)
    {
        return iSystemValueFlags.get(i);
    }

    public void initializeMode$W$V()
    {
        iSystemValueColumnNames = new ArrayList<String>();
        iSystemValues = new ArrayList<String>();
        iSystemValueFlags = new ArrayList<String>();
        iFlags += "$W$V";
    }

    ////////////////////////////////////////////////////////////////////////
    ////////////// TRAVERSAL AND PARSING INTO DATA STRUCTURES //////////////
    ////////////////////////////////////////////////////////////////////////

    public void trv(XO p)
    {
        if (p.getName().equals("Union"))
        {
            for (XO c1 : p) trv(c1);
            return;
        }

        if (iFlags.contains("$C")) trv$C(getChild(p, "Columns"));
        if (iFlags.contains("$F")) trv$F(p, getChild(p, "From"));
        if (iFlags.contains("$W")) trv$W(getChild(p, "Where"));

        // GroupBy and OrderBy are not descended into, so subqueries there are not traversed.
        trvx(p, "Columns");
        trvx(p, "From");
        trvx(p, "Where");
        trvx(p, "Having");
    }

    private void trvx(XO p, String name)
    {
        XO c1 = getChild(p, name);
        if (c1 == null) return;
        // c2 are the substitute nodes of the clause; nodes with no children, such as "(*)", are
        // passed over.
        if (c1.hasChildren()) for (XO c2 : c1) if (c2.hasChildren()) trv(c2);
    }

    /**
     *  lower case ` as ` keyword is expected for column aliases
     */
    private void trv$C(XO c1)
    {
        // A node without a Columns child (a plain-text block) is skipped.
        if (c1 == null) return;
        SQLMap m = (SQLMap) c1.getClientObject();
        String s = (String) m.get("Columns");
        // Commas inside parentheses are hidden behind substitutes, so this split yields one item
        // per selected column. For "o.id, o.total as t" the map gets ID -> o.id and T -> o.total.
        for (String c : s.split(","))
        {
            if (c.contains(" as "))
            {
                String[] ss = c.split(" as ");
                iCNMap.put(ss[1].trim().toUpperCase(), ss[0].trim()); // keys are upper case
            }
            else if (!c.startsWith("*"))
            {
                if (c.contains("."))
                {
                    String[] ss = c.split("\\.");
                    iCNMap.put(ss[1].trim().toUpperCase(), c.trim());  // keys are upper case
                }
            }
        }
    }

    private void trv$F(XO p, XO c1)
    {
        if (c1 == null) return;

        SQLMap m = (SQLMap) c1.getClientObject();
        String s = (String) m.get("From");

        // "outer join" is rewritten first so "left outer join" collapses to "left join" and then
        // to "join".
        s = s.replaceAll("(?i)outer join", "join");
        s = s.replaceAll("(?i)left join", "join");
        s = s.replaceAll("(?i)right join", "join");
        s = s.replaceAll("(?i)inner join", "join");

        for (String v : s.split(","))
        {
            // The first piece of each comma item is "table alias"; later pieces are join targets.
            // For "orders o join items i on o.id = i.oid, users u" the pieces are "orders o",
            // "items i on ..." and "users u".
            String[] vv = v.split("(?i)\\bjoin\\b");
            for (int i = 0; i < vv.length; i++)
            {
                v = vv[i].trim();
                // lax is true for join targets, whose "on" condition must be cut off before the
                // table name is read.
                trv$L$T(p, m, v, i > 0);
            }
        }
    }

    private void trv$L$T(XO p, SQLMap m, String s1, boolean lax)
    {
        String[] ss = null;
        if (!lax)
        {
            //    table alias
            ss = s1.split(" ");
        }
        else 
        {
            //    join table alias on table.column1 = table.column2
            s1 = s1.split("(?i) on ")[0].trim();
            ss = s1.split(" ");
        }
        
        // The first word is the table name and the second, if any, its alias.
        String t = ss[0].trim();

        // A derived table is a substitute key, not a table name, so it is left out of every mode.
        if (t.startsWith("&&")) return; // skip substitutes

        if (iFlags.contains("$L"))
        {
            // Table names are kept once each, in the order first met.
            if (!iENNames.contains(t)) iENNames.add(t);
            
            String a = null;
            if (ss.length > 1)
            {
                a = ss[1].trim();
                // the optional "as" comes before the alias
                if (a.equalsIgnoreCase("as") && ss.length > 2) a = ss[2].trim();
                // A repeated alias or table name overwrites the earlier pair.
                iENMap1.put(a, t);  // alias  => tablename
                iENMap2.put(t, a);  // tablename => alias

            }

            // Only the first table of this Select's From becomes primary; later tables leave it as
            // is.
            if (getPrimary(p) == null) // set the primary entity for this from clause
            {
                setPrimary(p, new String[] {t, a});
            }
        }

        if (iFlags.contains("$T"))
        {
            // Padding with spaces makes the replace match whole table names only, ended by a blank
            // or a comma. With " orders o ", replacing "orders" leaves "orders_x" untouched. Each
            // call reads the From text as already rewritten by earlier tables.
            String from = " " + (String) m.get("From") + " ";
            // The rewritten text is stored back in the node map, so reconstruct emits the
            // translated names.
            from = from.replaceAll("(?<=[ ,])" + Pattern.quote(t) + "(?=[ ,])", Matcher.quoteReplacement("" + iTransTableNames.get(t)));
            m.put("From", from.trim());
        }
    }

    private void trv$W(XO c1)
    {
        if (c1 == null) return;
        SQLMap m = (SQLMap) c1.getClientObject();
        String s = (String) m.get("Where");

        // Both scans read the same raw Where text; neither changes it.
        if (iFlags.contains("$U")) trv$W$U(s);
        if (iFlags.contains("$V")) trv$W$V(s);
    }

    private void trv$W$U(String s1)
    {
        Pattern p = Pattern.compile(iUpLinkPattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(s1);

        // For "o.cust = *[cust-ref.id]" the column is "cust" (table prefix removed), the uplink
        // "cust-ref.id" and the flag "*".
        while (m.find())
        {
            String s2 = m.group();
            String[] ss = s2.split("=");
            String cn = ss[0].trim(); // column name
            String ul = ss[1].trim(); // uplink
            String ul1 = "";          // uplink flag:  "" or "*"
            if (ul.charAt(0) == '*')
            {
                ul = ul.substring(1);
                ul1 = "*";
            }
            int ip = cn.indexOf(".");
            // Only the part after the first dot is kept as the column name.
            cn = ip == -1 ? cn : cn.substring(ip + 1);
            iUpLinkColumnNames.add(cn);
            iUpLinks.add(ul.substring(1, ul.length() - 1)); // 1,length() - 1 is to remove brackets
            iUpLinkFlags.add(ul1);
        }
    }

    private void trv$W$V(String s1)
    {
        Pattern p = Pattern.compile(iSystemValuePattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(s1);

        // For "t.owner = [user:id]" the column stays "t.owner" (unlike uplinks, the prefix is
        // kept), the value is "user:id" and the flag "".
        while (m.find())
        {
            String s2 = m.group();
            String[] ss = s2.split("=");
            String sv = ss[1].trim(); // system value
            String sv1 = "";          // system value flag
            if (sv.charAt(0) == '*')
            {
                sv = sv.substring(1);
                sv1 = "*";
            }
            iSystemValueColumnNames.add(ss[0].trim());
            iSystemValues.add(sv.substring(1, sv.length() - 1)); // 1,length() - 1 is to remove brackets
            iSystemValueFlags.add(sv1);
        }
    }

    /**
     * Appends ", clause" to this Select's From text; tree children and any lists trv filled are
     * not updated.
     */
    public void addFromClause(XO p, String clause) throws MException
    {
        XO c1 = getChild(p, "From");
        if (c1 == null) throw new MException("[MSQLSelectParser][AddFromClause] Error: no from node found");
        SQLMap m = (SQLMap) c1.getClientObject();
        String from = (String) m.get("From");
        // The duplicate test is a plain substring test on the current From text.
        if (from.contains(clause)) throw new MException("[MSQLSelectParser][AddFromClause] Error: duplicate clause: " + clause);
        String newFrom = from + ", " + clause;
        m.put("From", newFrom);
    }

    public void addWhereClause(XO p, String clause) throws MException
    {
        XO c1 = getChild(p, "Where");

        // The new node is appended after existing children, which is harmless since every reader
        // finds clauses by name.
        if (c1 == null) // no where clause
        {
            c1 = addNode(p, "Where", clause);
        }
        else
        {
            SQLMap m = (SQLMap) c1.getClientObject();
            String where = (String) m.get("Where");
            if (where.contains(clause)) throw new MException("[MSQLSelectParser][AddWhereClause] Error: duplicate clause: " + clause);
            // The existing clause is kept whole, so an "or" in it can't bypass the new clause.
            String newWhere = "(" + where + ") and " + clause;
            m.put("Where", newWhere);
        }
    }

    public void removeWhereClause(XO p, String clause) throws MException
    {
        XO c1 = getChild(p, "Where");

        if (c1 == null) throw new MException("[MSQLSelectParser][RemoveWhereClause] Error: no where node found");
       
        SQLMap m = (SQLMap) c1.getClientObject();
        String where = (String) m.get("Where");
        // Only a clause preceded by " and " can be removed, matching the form addWhereClause
        // writes; removing "c = 3" from "(x) and c = 3" leaves "(x)" with the parentheses kept.
        if (!where.contains(clause = " and " + clause)) throw new MException("[MSQLSelectParser][RemoveWhereClause] Error: missing clause: " + clause);
        String newWhere = where.replace(clause, "");
        m.put("Where", newWhere);
    }

    /////////// RECONSTRUCTION OF SELECT STATEMENT ///////////

    public String reconstruct()
    {
         return reconstruct(iXO, 0);
    }

    /**
     * lvl is the nesting depth and drives the indentation, parentheses and line breaks chosen by
     * levelPrefix, levelSuffix and prp.
     */
    public String reconstruct(XO p, int lvl)
    {
        if (p.getName().equals("Union"))
        {
            String s = "";
            int i = 0;
            for (XO c : p)
            {
                Object all = ((SQLMap) c.getClientObject()).get("All");
                // Branches are joined by " union ", with "all " after it when the branch was
                // stored with All. Two branches give "b1 union all b2".
                s += (i++ > 0 ? " union " + (all != null ? all : "") : "") + reconstruct(c, lvl + 1);
            }

            // A nested union is bracketed as a whole; its branches stay bare.
            return lvl == 0 ? s : "\n" + prp(lvl) + "(" + s + ")";
        }

        // A node with no From is a plain-text block from a clause, rebuilt from its own text under
        // the name Select.
        if (getChild(p, "From") == null) return reconstructComponent(p, lvl);

        String s = levelPrefix(lvl, p) + "select";

        XO c1 = getChild(p, "Columns");
        s += " " + reconstructComponent(c1, lvl);

        c1 = getChild(p, "From");
        s += "\n" + prp(lvl) + "   from";
        s += " " + reconstructComponent(c1, lvl);

        c1 = getChild(p, "Where");
        if (c1 != null)
        {
            s += "\n" + prp(lvl) + "  where";
            s += " " + reconstructComponent(c1, lvl);
        }

        c1 = getChild(p, "GroupBy");
        if (c1 != null)
        {
            s += "\n" + prp(lvl) + "  group by";
            s += " " + reconstructComponent(c1, lvl);
        }

        c1 = getChild(p, "Having");
        if (c1 != null)
        {
            // Having stays on the group by line rather than starting a new one.
            s += " having";
            s += " " + reconstructComponent(c1, lvl);
        }

        c1 = getChild(p, "OrderBy");
        if (c1 != null)
        {
            s += "\n" + prp(lvl) + "  order by";
            s += " " + reconstructComponent(c1, lvl);
        }

        s += levelSuffix(lvl, p);

        return s;
    }

    public String reconstructComponent(XO p, int lvl)
    {
        String name = p.getName(); // [Columns] [From] [Where]
        String s = (String) ((SQLMap) p.getClientObject()).get(name); // val of component Columns, from, where etc.
        // When the whole text is itself a substitute key, MText expands it.
        if (iSubs.containsKey(s)) s = MText.reconstuct(s, iPrefix, iSubs, false);
        if (p.hasChildren())
        {
            // The i-th substitute key in the text is replaced by the i-th child's rebuilt SQL,
            // relying on exp2 having created children in the order of the keys.
            ArrayList<String> ss = MText.subs(s, iPrefix);

            if (ss.size() > 0)
            {
                int i = 0;
                for (XO c : p)  // &&XQLn
                {
                    String ssi = reconstruct(c, lvl + 1);
                    s = s.replace(ss.get(i++), ssi);
                }
            }
        }

        // Literals are restored last, after nested SQL has been inserted.
        s = iText.reconstructSQLStringLiterals(s);
        return s;
    }
    
    private String levelPrefix(int i, XO p)
    {
        // The root gets a leading blank, so output starts " select".
        if (i == 0) return " ";
        
        if (p.parent().getName().equals("Union"))
            return p.index() == 0 ? " " : "\n ";

        return "\n" + prp(i) + "(";
    }

    private String levelSuffix(int i, XO p)
    {
        // Parentheses are added only to nested selects. The root and the branches of a Union are
        // left bare; a nested Union is bracketed as a whole.
        return (i == 0 || p.parent().getName().equals("Union")) ? "" : ")"; // top level is `Select`, next level is an entry in Union
    }

    private String prp(int i)  // indentation prefix for the given level
    {
        // Offsets the depth by one more when the root is a Union, since its branches sit one level
        // deeper without extra indentation.
        int j = 1 + (iXO.getName().equals("Union") ? 1 : 0);
        // For a Select root, depth 1 gives (1 - 1) * 4 + 3 = 3 blanks and depth 2 gives 7; under a
        // Union root, depth 2 gives 3.
        return i == 0 ? "" : MString.chars(" ", ((i - j) * 4) + 3);
    }

    ////////////////////////////////////////////////////////

    public void printSubs()
    {
        for (Map.Entry<String, String> e : iSubs.entrySet()) System.out.println("Sub -> " + e.getKey() + " -> " + e.getValue());
        System.out.println();
    }

    public void printStructure()
    {
        printStructure(iXO, 0);
    }

    /**
     * Prints a node, then each direct child two columns deeper, then recurses into the
     * grandchildren one level deeper (four columns).
     */
    private void printStructure(XO p, int lvl)
    {
        final int iTab = 4;
        int t = lvl * iTab;
        String n, s;
        n = p.getName();
        s = (String) ((SQLMap) p.getClientObject()).get(n);
        psp(t, "[" + n + "] " + (s == null ? "" : s) + "\n");

        if (p.hasChildren())
        {
            for (XO c1 : p)
            {
                n = c1.getName();
                s = (String) ((SQLMap) c1.getClientObject()).get(n);
                psp(t + 2, "[" + n + "] " + s + "\n");
                if (c1.hasChildren()) for (XO c2 : c1) printStructure(c2, lvl + 1);
            }
        }
    }

    private void psp(int i, String s)
    {
        System.out.print("  " + MString.chars(" ", i) + s);
    }
 
    public void printTableNames()
    {
        System.out.println();
        // Needs $L mode initialized, since iENNames is created only there.
        for (String n : iENNames) System.out.println("Table -> " + n);
    }

    public void printAliasMap()
    {
        // Needs $L mode initialized, like printTableNames.
        if (iENMap1.size() > 0) System.out.println();
        for (Map.Entry<String, String> e : iENMap1.entrySet()) System.out.println("Alias -> " + e.getKey() + " -> " + e.getValue());
    }
    public void printUpLinks()
    {
        if (getUpLinksSize() > 0) System.out.println();
        for (int i = 0; i < getUpLinksSize(); i++) System.out.println("UpLink -> " + getUpLinkColumnName(i) + " -> " + getUpLinkFlag(i) + getUpLink(i));
    }

    ////////////////////////////////////////////////////////
    ////////////////         STATIC         ////////////////
    ////////////////////////////////////////////////////////

    public static ArrayList<String> getColumnNames(String sql) throws MException
    {
        // Parses on a fresh parser, so no instance state is involved.
        MSQLSelectParser p = new MSQLSelectParser();
        p.parse(sql);
        XO xo = p.getXO();
        // For a union only the first branch is read, and the Columns node is taken as the first
        // child because parseSelect adds it first.
        if (xo.getName().equalsIgnoreCase("Union")) xo = xo.get(0);
        SQLMap m = (SQLMap) xo.get(0).getClientObject();
        ArrayList<String> names = new ArrayList<String>();

        // Names come from the raw Columns text, where parenthesised parts still appear as
        // substitute keys.
        String[] ss = ((String) m.get("Columns")).split(",");

        for (String c : ss)
        {
            c = c.trim();
            // "o.total as t" yields "t", "o.id" yields "id", and a bare "name" is kept whole.
            if (c.contains(" as "))
            {
                names.add(c.substring(c.indexOf(" as ") + 4));
            }
            else if (c.contains("."))
            {
                names.add(c.substring(c.lastIndexOf(".") + 1));
            }
            else names.add(c);
        }
        
        return names;
    }
}
