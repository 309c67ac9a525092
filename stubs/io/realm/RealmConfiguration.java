// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): where a store lives and its schema version.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File directory;
    private final String name;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        directory = builder.directory;
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    public static class Builder {

        private File directory = Realm.defaultDirectory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
        }

        public Builder directory(File directory) {
            if (directory.isFile()) {
                throw new IllegalArgumentException("'dir' is a file, not a directory: " + directory);
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalArgumentException("Could not create the specified directory: " + directory);
            }
            this.directory = directory;
            return this;
        }

        /**
         * Null or empty names are accepted here, while Realm throws IllegalArgumentException for
         * them.
         */
        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        /**
         * Negative versions are accepted here, while Realm throws IllegalArgumentException for
         * them.
         */
        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        /** The file is written whole at each commit, so it is always compact. */
        public Builder compactOnLaunch() {
            return this;
        }

        public RealmConfiguration build() {
            if (directory == null) {
                throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            }
            return new RealmConfiguration(this);
        }
    }
}
