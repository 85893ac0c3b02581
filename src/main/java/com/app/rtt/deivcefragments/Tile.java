/*
 * Mutable holder for one user map tile entry: its name, description and server list, the
 * coordinate order string, file type and extra parameters, plus a type, an expanded flag and a
 * parent id used to show entries as groups or items. Every constructor that is not given the
 * format fields fills in DEFAULT_XYZ_ORDER and DEFAULT_FILE_TYPE, an empty parameter string, type
 * ITEM, expanded true and parent 0.
 */
package com.app.rtt.deivcefragments;

import java.util.ArrayList;

public class Tile
{
    /**
     * Only the full constructor or setType can make an entry a GROUP; every other constructor sets
     * ITEM.
     */
    public enum ItemType {
        GROUP,
        ITEM
    }

    /**
     * Default coordinate order string given to every constructor that does not receive one; the
     * braces are part of the stored text.
     */
    public final static String DEFAULT_XYZ_ORDER = "[{ z }, { x }, { y }]";
    public final static String DEFAULT_FILE_TYPE = "png";

    /**
     * Both id and parentId start at 0 in the constructors that do not take them.
     */
    private int id;
    private String name;
    private String description;
    private ArrayList<String> servers;
    private String xyzOrder;
    private String fileType;
    private String additionalParams;
    private ItemType type;
    private boolean expanded;
    private int parentId;

    public Tile()
    {
        id = 0;
        name = "";
        description = "";
        servers = new ArrayList<>();
        xyzOrder = DEFAULT_XYZ_ORDER;
        fileType = DEFAULT_FILE_TYPE;
        additionalParams = "";
        type = ItemType.ITEM;
        expanded = true;
        parentId = 0;
    }

    public Tile(String name)
    {
        id = 0;
        this.name = name;
        description = "";
        servers = new ArrayList<>();
        xyzOrder = DEFAULT_XYZ_ORDER;
        fileType = DEFAULT_FILE_TYPE;
        additionalParams = "";
        type = ItemType.ITEM;
        expanded = true;
        parentId = 0;
    }

    public Tile(String name, String description)
    {
        id = 0;
        this.name = name;
        this.description = description;
        servers = new ArrayList<>();
        xyzOrder = DEFAULT_XYZ_ORDER;
        fileType = DEFAULT_FILE_TYPE;
        additionalParams = "";
        type = ItemType.ITEM;
        expanded = true;
        parentId = 0;
    }

    /**
     * Stores the passed servers list itself, so later changes to that list show up in the tile.
     */
    public Tile(int id, String name, String description, ArrayList<String> servers)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.servers = servers;
        xyzOrder = DEFAULT_XYZ_ORDER;
        fileType = DEFAULT_FILE_TYPE;
        additionalParams = "";
        type = ItemType.ITEM;
        expanded = true;
        parentId = 0;
    }

    public Tile(int id, String name, String description)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        servers = new ArrayList<>();
        xyzOrder = DEFAULT_XYZ_ORDER;
        fileType = DEFAULT_FILE_TYPE;
        additionalParams = "";
        type = ItemType.ITEM;
        expanded = true;
        parentId = 0;
    }

    /**
     * Format fields are stored exactly as given, so a null argument stays null and is not replaced
     * by a default.
     */
    public Tile(int id, String name, String description, String xyzOrderS, String fileTypeS, String addParams)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        servers = new ArrayList<>();
        xyzOrder = xyzOrderS;
        fileType = fileTypeS;
        additionalParams = addParams;
        type = ItemType.ITEM;
        expanded = true;
        parentId = 0;
    }

    /**
     * The only constructor that sets type, expanded and parentId, so it is the one that rebuilds a
     * tile with every field.
     */
    public Tile(int id, String name, String description, ArrayList<String> servers, String xyzOrderS, String fileTypeS,
                String addParams, ItemType type, boolean expanded, int parentId)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.servers = servers;
        xyzOrder = xyzOrderS;
        fileType = fileTypeS;
        additionalParams = addParams;
        this.type = type;
        this.expanded = expanded;
        this.parentId = parentId;
    }

    public ItemType getType()
    {
        return type;
    }

    public void setType(ItemType type)
    {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, so callers can add or remove servers without calling setServers.
     */
    public ArrayList<String> getServers() {
        return servers;
    }

    public void setServers(ArrayList<String> servers) {
        this.servers = servers;
    }

    public String getXyzOrder()
    {
        return xyzOrder;
    }

    public void setXyzOrder(String newOrder)
    {
        xyzOrder = newOrder;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String newType) {
        fileType = newType;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String newValue) {
        additionalParams = newValue;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
