// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.search;

/** Names the kind of entity a query searches or matches. */
public final class EntityDescriptor {

    private static final EntityDescriptor USER = new EntityDescriptor(Entity.USER);
    private static final EntityDescriptor GROUP = new EntityDescriptor(Entity.GROUP);
    private static final EntityDescriptor DIRECTORY = new EntityDescriptor(Entity.DIRECTORY);

    private final Entity entityType;

    private EntityDescriptor(Entity entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public static EntityDescriptor directory() {
        return DIRECTORY;
    }

    public Entity getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        return entityType.name();
    }
}
