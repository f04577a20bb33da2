// Stand-in for the host platform: the base of tree list plugins over a tree base data.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public abstract class TemplateTreePlugin extends StandardTreeListPlugin {
}
