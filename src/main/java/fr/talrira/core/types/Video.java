/*
 * Video item types: an overview form and a detailed form that also carries a video sheet.
 */
package fr.talrira.core.types;

public interface Video extends Item {
    interface Detailed extends Video, Sheet.Video, Item.Detailed {
    }

    interface Overview extends Video, Item.Overview {
    }
}
