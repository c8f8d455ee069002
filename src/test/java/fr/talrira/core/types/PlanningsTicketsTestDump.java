package fr.talrira.core.types;
class PlanningsTicketsTestDump {
    static void dump(android.view.View v, String indent) {
        System.out.println("DBG " + indent + v.getClass().getSimpleName() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + (v.isShown() ? "" : " hidden"));
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
