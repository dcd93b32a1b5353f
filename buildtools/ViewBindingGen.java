/*
 * Reads every .xml directly under RES_DIR/layout with a namespace-aware DOM parser, gathers its
 * id-bearing elements through collect, and writes one Java source per layout into OUT_DIR under
 * the package path. collect walks the tree and fills two maps keyed by the camelCase field name:
 * one holds the Java type (from viewType, or a Binding class for an include) and the other the raw
 * id. Both are LinkedHashMaps, so the field declarations, constructor parameters, bind locals and
 * constructor arguments all come out in the same document order. className and fieldName turn
 * snake_case names into the class and field names used throughout.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step: makes a view-binding class for each layout in res/layout, as Android's own build does,
 * in the package rhen.taxiandroid.ngui.databinding.
 * Usage: java ViewBindingGen.java RES_DIR OUT_DIR
 */
public class ViewBindingGen {
    /**
     * Package of the generated classes; main also turns it into the output subdirectory, so it
     * becomes rhen/taxiandroid/ngui/databinding under OUT_DIR.
     */
    static final String PKG = "rhen.taxiandroid.ngui.databinding";
    /**
     * Fully qualified R class written into the generated source for the R.layout and R.id
     * references.
     */
    static final String R = "rhen.taxiandroid.ngui.R";

    public static void main(String[] args) throws Exception {
        // Only the plain layout folder is scanned, so qualified folders such as layout-land
        // produce no classes.
        File layouts = new File(args[0], "layout");
        File out = new File(args[1], PKG.replace('.', '/'));
        out.mkdirs();
        File[] files = layouts.listFiles((d, n) -> n.endsWith(".xml"));
        // listFiles gives null when the layout directory is missing or unreadable, and then
        // nothing is generated.
        if (files == null) return;
        for (File f : files) {
            // Drops the four characters of ".xml": activity_main.xml gives activity_main, which is
            // both the R.layout name and the input to className.
            String layout = f.getName().substring(0, f.getName().length() - 4);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the getAttributeNS lookups of android:id and
            // tools:viewBindingIgnore by namespace URI.
            dbf.setNamespaceAware(true);
            Element root = dbf.newDocumentBuilder().parse(f).getDocumentElement();
            // A merge root has no single view to return from getRoot, so such layouts get no
            // binding class.
            if (root.getTagName().equals("merge")) continue;
            // Only the exact value "true" on the root opts a layout out; any other value keeps it.
            if ("true".equals(root.getAttributeNS("http://schemas.android.com/tools", "viewBindingIgnore"))) continue;
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, String> ids = new LinkedHashMap<>();
            collect(root, fields, ids);
            // activity_main gives ActivityMainBinding.
            String cls = className(layout) + "Binding";
            // Type of the rootView field and of getRoot; the generated bind casts its argument to
            // it.
            String rootType = viewType(root);
            StringBuilder sb = new StringBuilder();
            sb.append("// Generated from res/layout/").append(f.getName()).append("\n");
            sb.append("package ").append(PKG).append(";\n\n");
            sb.append("public final class ").append(cls).append(" implements androidx.viewbinding.ViewBinding {\n");
            sb.append("  private final ").append(rootType).append(" rootView;\n");
            for (Map.Entry<String, String> e : fields.entrySet())
                sb.append("  public final ").append(e.getValue()).append(' ').append(e.getKey()).append(";\n");
            sb.append("\n  private ").append(cls).append("(").append(rootType).append(" rootView");
            for (Map.Entry<String, String> e : fields.entrySet())
                sb.append(", ").append(e.getValue()).append(' ').append(e.getKey());
            sb.append(") {\n    this.rootView = rootView;\n");
            for (String name : fields.keySet()) sb.append("    this.").append(name).append(" = ").append(name).append(";\n");
            sb.append("  }\n\n  @Override\n  public ").append(rootType).append(" getRoot() { return rootView; }\n\n");
            sb.append("  public static ").append(cls).append(" inflate(android.view.LayoutInflater inflater) {\n")
              .append("    return inflate(inflater, null, false);\n  }\n\n");
            // The generated inflate always inflates with attach false and adds the view itself, so
            // bind receives the layout's own root rather than the parent that inflate with attach
            // true would return.
            sb.append("  public static ").append(cls)
              .append(" inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {\n")
              .append("    android.view.View root = inflater.inflate(").append(R).append(".layout.").append(layout)
              .append(", parent, false);\n    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n");
            sb.append("  public static ").append(cls).append(" bind(android.view.View rootView) {\n");
            List<String> argNames = new ArrayList<>();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                String name = e.getKey(), type = e.getValue(), id = ids.get(name);
                // The lookup uses the id exactly as written in the XML, so btn_ok is found through
                // R.id.btn_ok while the field is named btnOk.
                String find = "rootView.findViewById(" + R + ".id." + id + ")";
                // Binding types come from include tags: the view found under the include's id is
                // the included layout's root, and it is handed to that layout's own generated
                // bind.
                if (type.endsWith("Binding")) {
                    sb.append("    ").append(type).append(' ').append(name).append(" = ").append(type).append(".bind(").append(find).append(");\n");
                } else {
                    sb.append("    ").append(type).append(' ').append(name).append(" = ").append(find).append(";\n");
                }
                argNames.add(name);
            }
            // The root is cast to rootType, so bind expects a view of the layout's root class.
            sb.append("    return new ").append(cls).append("((").append(rootType).append(") rootView");
            for (String n : argNames) sb.append(", ").append(n);
            sb.append(");\n  }\n}\n");
            // Replaces any existing file of the same name; Files.writeString writes UTF-8.
            Files.writeString(new File(out, cls + ".java").toPath(), sb.toString());
        }
    }

    static void collect(Element e, Map<String, String> fields, Map<String, String> ids) {
        String id = e.getAttributeNS("http://schemas.android.com/apk/res/android", "id");
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            // The text after the first slash is the id name: @+id/btn_ok gives btn_ok, and the
            // field becomes btnOk.
            String name = id.substring(id.indexOf('/') + 1);
            String field = fieldName(name);
            if (!fields.containsKey(field)) {
                String type;
                if (e.getTagName().equals("include")) {
                    // For an include the field type is the binding of the referenced layout:
                    // layout="@layout/row_item" gives RowItemBinding.
                    String l = e.getAttribute("layout");
                    type = className(l.substring(l.indexOf('/') + 1)) + "Binding";
                } else {
                    type = viewType(e);
                }
                fields.put(field, type);
                ids.put(field, name);
            }
        }
        // Recurses into child elements only, skipping text and comment nodes.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) collect((Element) n, fields, ids);
    }

    /**
     * A tag containing a dot is taken as already qualified, and a view tag uses its class
     * attribute; a few names map into android.view or android.webkit, and every other name into
     * android.widget, so TextView gives android.widget.TextView.
     */
    static String viewType(Element e) {
        String tag = e.getTagName();
        if (tag.equals("view")) tag = e.getAttribute("class");
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewGroup": case "ViewStub": case "SurfaceView": case "TextureView":
                return "android.view." + tag;
            case "WebView":
                return "android.webkit." + tag;
            default:
                return "android.widget." + tag;
        }
    }

    /**
     * Splits on underscores and upper-cases the first letter of each non-empty part, keeping the
     * rest as it is: item__row_v2 gives ItemRowV2.
     */
    static String className(String layout) {
        StringBuilder sb = new StringBuilder();
        for (String part : layout.split("_"))
            if (!part.isEmpty()) sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        return sb.toString();
    }

    /**
     * Lower-cases only the first character of the className result: btn_ok gives BtnOk and then
     * btnOk.
     */
    static String fieldName(String id) {
        String c = className(id);
        return Character.toLowerCase(c.charAt(0)) + c.substring(1);
    }
}
