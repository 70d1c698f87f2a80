package com.qualedex.babbage.model;

/**
 * Stores the configuration of a study for an app.
 *
 */
public class StudyConfiguration extends DatastoreRelation {
    /** Creates a empty <code>StudyConfiguration</code> object */
	StudyConfiguration(Datastore datastore) {
		// Creates a new, empty native configuration bound to the datastore.
		create(datastore);
	}

    /** Wraps an existing native configuration object */
	StudyConfiguration(long nativeObject) {
		// Wraps an existing native handle without creating a new one.
		mNativeObject = nativeObject;
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void finalize() {
		// Deletes the native object when collected, including for wrapped handles.
		delete();
	}
	
	private void create(Datastore datastore) {
		mNativeObject = Store.create(datastore, "study_configs");
	}
	
	private void delete() {
		// The wrapper holds only its handle, so there is nothing to free; the configuration stays stored.
	}

    /**
     *  Returns the configuration ID value
     * @return ID value
     */
    public long getID() {
        return Store.rowID(mNativeObject);
    }

    public Study getStudy() {
        Long studyID = Store.number("study_configs", getID(), "study_id");
        return studyID == null ? null : new Study(Store.handle(Store.instanceID(mNativeObject), studyID));
    }

    public String getAppName() {
        return Store.text("study_configs", getID(), "app_name");
    }

    public String getMinVersion() {
        return Store.text("study_configs", getID(), "min_version");
    }

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0. True when no
     * minimum version is set; false when there is one and the other version is unknown (null).
     */
    public boolean isMinVersionLessThanOrEqualToVersion(String otherVersionString) {
        String minVersion = getMinVersion();
        if (minVersion == null || minVersion.isEmpty()) {
            return true;
        }
        if (otherVersionString == null) {
            return false;
        }
        String[] minParts = minVersion.split("\\.");
        String[] otherParts = otherVersionString.split("\\.");
        for (int i = 0; i < Math.max(minParts.length, otherParts.length); i++) {
            long min = versionPart(minParts, i);
            long other = versionPart(otherParts, i);
            if (min != other) {
                return min < other;
            }
        }
        return true;
    }

    /** The number at the start of a version part ("3" in "3-beta"), 0 if it has none. */
    private static long versionPart(String[] parts, int index) {
        String part = index < parts.length ? parts[index].replaceFirst("^(\\d*).*$", "$1") : "";
        return part.isEmpty() ? 0 : Long.parseLong(part);
    }

    public boolean isClinroEnabled() {
        return Store.flag("study_configs", getID(), "clinro");
    }

    public boolean isSiteModeEnabled() {
        return Store.flag("study_configs", getID(), "site_mode");
    }
}
