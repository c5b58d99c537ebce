/*
 * A tree node with name, path and kind; rowId starts as null because the constructor leaves it
 * unset.
 */
package model;

import java.util.List;

public class TreeNode {
    public final String name;
    public final String path;
    public final String kind;

    public Long rowId;
    public List<TreeNode> children;

    public TreeNode(String name, String path, String kind, List<TreeNode> children) {
        this.name = name;
        this.path = path;
        this.kind = kind;
        this.children = children;
    }
}
