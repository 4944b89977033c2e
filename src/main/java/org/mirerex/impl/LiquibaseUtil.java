/*
 * Builds Liquibase change logs from classpath resources found under a package prefix. The
 * resources go into a set sorted so that names without "VIEW" come first, each group in natural
 * string order, and are then included into one DatabaseChangeLog in that order. The from-scratch
 * log combines the model change log with every incremental change set, each forced to be marked as
 * run without being executed.
 */
package org.mirerex.impl;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.precondition.core.PreconditionContainer;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;

public class LiquibaseUtil {
  private LiquibaseUtil() {
  }

  public static Set<String> getResources(String prefix) {
    // Sorts names without "VIEW" before those with it (false sorts before true), and
    // alphabetically within each group. Example: "b.xml" comes before "a_VIEW.xml", and "a.xml"
    // before "b.xml".
    Set<String> resources = new TreeSet<>((s1, s2) -> {
      int c = Boolean.compare(s1.contains("VIEW"), s2.contains("VIEW"));
      return c != 0 ? c : s1.compareTo(s2);
    });
    // Reflections scans the prefix for resources; the filter accepts every resource name, so every
    // resource found under the prefix is included.
    resources.addAll(
        new Reflections(prefix, new ResourcesScanner()).getResources(name -> true));

    return resources;
  }

  public static DatabaseChangeLog getChangeLog(String prefix) throws LiquibaseException {
    Set<String> resources = getResources(prefix);
    DatabaseChangeLog changeLog = new DatabaseChangeLog();
    ClassLoaderResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor();

    for (String modelResource : resources) {
      // Iteration follows the sorted set, so all non-VIEW resources are included before any VIEW
      // resource.
      changeLog.include(modelResource, false, resourceAccessor, null);
    }

    return changeLog;
  }

  public static DatabaseChangeLog getModelChangeLog() throws LiquibaseException {
    return getChangeLog("liquibase.model");
  }

  public static DatabaseChangeLog getIncrementalChangeLog() throws LiquibaseException {
    return getChangeLog("liquibase.changelog");
  }

  public static DatabaseChangeLog getFromScratchChangeLog() throws LiquibaseException {
    // For a new database, the model change log creates the schema directly; the incremental change
    // sets are appended only so that they are recorded as already applied.
    DatabaseChangeLog changeLog = getModelChangeLog();

    for (ChangeSet changeSet : getChangeLog("liquibase.changelog").getChangeSets()) {
      // Replaces each incremental change set's own preconditions with one that always fails with
      // MARK_RAN, so Liquibase records it as run but does not execute it.
      changeSet.setPreconditions(new MarkRanPreconditionContainer());
      changeLog.addChangeSet(changeSet);
    }

    return changeLog;
  }

  private static class MarkRanPreconditionContainer extends PreconditionContainer {
    public MarkRanPreconditionContainer() {
      setOnFail(FailOption.MARK_RAN.toString());
    }

    @Override
    public void check(Database database, DatabaseChangeLog changeLog, ChangeSet changeSet)
        throws PreconditionFailedException, PreconditionErrorException {
      // Always fails with an empty error list; together with MARK_RAN this skips the change set
      // but records it.
      throw new PreconditionFailedException(Collections.emptyList());
    }
  }

}
