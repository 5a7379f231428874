/*
 * Loads the Clojure namespace ixravan.features.code-coverage.data-validator into the runtime when
 * this class is initialized. The static block first fills the constant fields with interned Vars,
 * symbols, keywords and metadata maps. It then pushes namespace and class-loader bindings, runs
 * load, and pops those bindings even if load throws. load switches to the namespace and runs its
 * loading function. It then installs each top-level function by giving its Var a metadata map and
 * a root value, in source order. Three multimethods, is-ancestor?, vcs-files-changed and
 * long-hash-for, each get one method for :command and one for :function, right after a preceding
 * function object has run.
 */
package ixravan.features.code_coverage;

import clojure.lang.AFn;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.MultiFn;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * All state is static. __init0 writes the fields once and load reads them, so nothing here depends
 * on an instance, and the shown code never creates one.
 */
public class data_validator__init {
    /**
     * Var for clojure.core/in-ns. load invokes its root with the namespace symbol to make that
     * namespace current on this thread.
     */
    static public Var const__0;
    /**
     * The namespace's own symbol. It is both the in-ns argument and one side of the comparison
     * with clojure.core in load.
     */
    static public AFn const__1;
    /**
     * Symbol for clojure.core. It is compared with const__1, so the transaction step in load is
     * skipped only when the namespace being loaded is clojure.core itself.
     */
    static public AFn const__2;
    /**
     * Each Var field below is paired with the AFn field declared after it, which holds that Var's
     * metadata map. load applies the map with setMeta and then binds the root; const__12 is the
     * map for this Var.
     */
    static public Var const__3;
    static public AFn const__12;
    /**
     * Var for the is-ancestor? multimethod. load casts its root to MultiFn, so the root must
     * already be a MultiFn when the addMethod calls run, or a ClassCastException aborts loading.
     */
    static public Var const__13;
    /**
     * Dispatch values :command and :function, together with the next field. All three multimethods
     * get a method for each of these two keywords.
     */
    static public Keyword const__14;
    static public Keyword const__15;
    /**
     * Var for vcs-files-changed, the second multimethod. It gets its :command and :function
     * methods right after a function object is invoked, with the same MultiFn cast precondition as
     * is-ancestor?.
     */
    static public Var const__16;
    static public Var const__17;
    static public AFn const__20;
    static public Var const__21;
    static public AFn const__25;
    static public Var const__26;
    static public AFn const__29;
    static public Var const__30;
    static public AFn const__33;
    static public Var const__34;
    static public AFn const__37;
    static public Var const__38;
    static public AFn const__41;
    static public Var const__42;
    static public AFn const__45;
    static public Var const__46;
    static public AFn const__49;
    static public Var const__50;
    static public AFn const__53;
    static public Var const__54;
    static public AFn const__57;
    static public Var const__58;
    static public AFn const__61;
    /**
     * Var for long-hash-for, the third multimethod. Like the other two multimethod Vars, it has no
     * paired metadata field, because load never calls setMeta on it.
     */
    static public Var const__62;
    static public Var const__63;
    static public AFn const__66;
    static public Var const__67;
    static public AFn const__70;
    static public Var const__71;
    static public AFn const__74;
    static public Var const__75;
    static public AFn const__78;
    static public Var const__79;
    static public AFn const__82;
    static public Var const__83;
    static public AFn const__86;
    static {
        __init0();
        // Uses this class's own loader for the pushed loader binding, so the namespace resolves
        // classes through the loader that loaded this class.
        Compiler.pushNSandLoader(RT.classForName("ixravan.features.code_coverage.data_validator__init").getClassLoader());
        try {
            // in-ns changes the current namespace with set!, which works only while a thread
            // binding exists. The push above supplies that binding, so the change stays on this
            // thread.
            load();
        }
        finally
          {
            // Runs whether or not load throws, so the pushed bindings do not stay on the thread
            // after a failed load. An exception still leaves the static block, and the JVM reports
            // it as ExceptionInInitializerError, after which the class cannot be used.
            Var.popThreadBindings();
          }
    }

    /**
     * Steps run strictly in sequence, and nothing is rolled back. If one step throws, the Vars
     * bound earlier keep their roots and the later ones stay unbound.
     */
    public static void load() {
        try {
            ((IFn)const__0.getRawRoot()).invoke(const__1);
            ((IFn)(new data_validator$loading__6812__auto____109095())).invoke();
            // Symbol.equals compares both namespace and name. With the two fixed symbols here the
            // condition is true, so the transaction runs on every load.
            if(!((Symbol)(const__1)).equals(const__2)) {
                // The function object runs inside a LockingTransaction, so any ref changes it
                // makes commit atomically. The STM may call the Callable more than once if it
                // retries on conflict.
                LockingTransaction.runInTransaction(
                        (Callable)(new data_validator$fn__109147())
                );
            }
            {
                // commit-sha-is? is marked :private. Its arglists show a sha argument and a second
                // map destructured for :commit-sha and bound whole as _coverage-data-def.
                Var var = data_validator__init.const__3;
                // Metadata is set before the root is bound, so the function value appears in a Var
                // that already carries its arglists and source location.
                var.setMeta((IPersistentMap)const__12);
                // Binding the root replaces the unbound state that RT.var left in __init0, so
                // callers of commit-sha-is? work only after this line.
                var.bindRoot(new data_validator$commit_sha_is_QMARK_());
            }
            ((IFn)(new data_validator$fn__109152())).invoke();
            ((MultiFn)const__13.getRawRoot()).addMethod(const__14,((IFn)(new data_validator$fn__109158())));
            ((MultiFn)const__13.getRawRoot()).addMethod(const__15,((IFn)(new data_validator$fn__109160())));
            ((IFn)(new data_validator$fn__109162())).invoke();
            ((MultiFn)const__16.getRawRoot()).addMethod(const__14,((IFn)(new data_validator$fn__109168())));
            ((MultiFn)const__16.getRawRoot()).addMethod(const__15,((IFn)(new data_validator$fn__109170())));
            {
                // most-similar-ancestor carries no :private key. Its arglists take a git client, a
                // repo path, the available commits and the analyzed commit.
                Var var = data_validator__init.const__17;
                var.setMeta((IPersistentMap)const__20);
                var.bindRoot(new data_validator$most_similar_ancestor());
            }
            {
                // most-applicable-commit takes the same four arguments as most-similar-ancestor.
                // Its doc string says it returns a commit and the files changed since that commit.
                Var var = data_validator__init.const__21;
                var.setMeta((IPersistentMap)const__25);
                var.bindRoot(new data_validator$most_applicable_commit());
            }
            {
                // subpath-compare is private and takes an existing and a new subpath. Its doc
                // string presents it as a way to avoid extra comparisons.
                Var var = data_validator__init.const__26;
                var.setMeta((IPersistentMap)const__29);
                var.bindRoot(new data_validator$subpath_compare());
            }
            {
                // path-tree-compare is private. Its arglists destructure the :path-tree entry of
                // each argument map into existing-paths and new-paths.
                Var var = data_validator__init.const__30;
                var.setMeta((IPersistentMap)const__33);
                var.bindRoot(new data_validator$path_tree_compare());
            }
            {
                // data-def-supersedes? compares an existing and a new data definition. Its doc
                // string in const__37 describes keeping both when coverage types or files differ,
                // using an 85% shared-file threshold.
                Var var = data_validator__init.const__34;
                var.setMeta((IPersistentMap)const__37);
                var.bindRoot(new data_validator$data_def_supersedes_QMARK_());
            }
            {
                // validate-result is private and takes a single commit-sha as its third argument.
                // Compare new-validate-result just below.
                Var var = data_validator__init.const__38;
                var.setMeta((IPersistentMap)const__41);
                var.bindRoot(new data_validator$validate_result());
            }
            {
                // new-validate-result is private and takes a collection, applicable-commit-shas,
                // in place of the single commit-sha that validate-result takes.
                Var var = data_validator__init.const__42;
                var.setMeta((IPersistentMap)const__45);
                var.bindRoot(new data_validator$new_validate_result());
            }
            {
                // applicable-coverage-data-for* is private. Its first map argument destructures
                // _coverage-data-fn, while new-applicable-coverage-data-for* further down
                // destructures read-coverage-data-fn instead.
                Var var = data_validator__init.const__46;
                var.setMeta((IPersistentMap)const__49);
                var.bindRoot(new data_validator$applicable_coverage_data_for_STAR_());
            }
            {
                // The doc string of replace-superseded-data-defs states a caller precondition:
                // coverage-data-defs sorted by date, oldest first. It also names
                // faster-replace-superseded-data-defs as the usual entry point.
                Var var = data_validator__init.const__50;
                var.setMeta((IPersistentMap)const__53);
                var.bindRoot(new data_validator$replace_superseded_data_defs());
            }
            {
                // sublists takes one argument, data-defs. It is bound between the two replace
                // functions, matching its source position.
                Var var = data_validator__init.const__54;
                var.setMeta((IPersistentMap)const__57);
                var.bindRoot(new data_validator$sublists());
            }
            {
                // The doc string of faster-replace-superseded-data-defs describes splitting the
                // input into potentially comparable sub-sequences. It explains this as cutting the
                // n-squared worst case of replace-superseded-data-defs.
                Var var = data_validator__init.const__58;
                var.setMeta((IPersistentMap)const__61);
                var.bindRoot(new data_validator$faster_replace_superseded_data_defs());
            }
            ((IFn)(new data_validator$fn__109218())).invoke();
            ((MultiFn)const__62.getRawRoot()).addMethod(const__14,((IFn)(new data_validator$fn__109224())));
            ((MultiFn)const__62.getRawRoot()).addMethod(const__15,((IFn)(new data_validator$fn__109226())));
            {
                // ensure-analyzed-commit-is-first is private and takes the analyzed commit and the
                // data definitions. Its doc string concerns ordering data whose sha exactly
                // matches the analysis commit ahead of ancestors with later :created-by dates.
                Var var = data_validator__init.const__63;
                var.setMeta((IPersistentMap)const__66);
                var.bindRoot(new data_validator$ensure_analyzed_commit_is_first());
            }
            {
                // malformed-path? is private and takes a single path.
                Var var = data_validator__init.const__67;
                var.setMeta((IPersistentMap)const__70);
                var.bindRoot(new data_validator$malformed_path_QMARK_());
            }
            {
                // log-and-swallow-fetch-exceptions is private and takes a fetch-fn. Its doc string
                // explains filtering out data definitions that fail to fetch instead of failing
                // the whole analysis.
                Var var = data_validator__init.const__71;
                var.setMeta((IPersistentMap)const__74);
                var.bindRoot(new data_validator$log_and_swallow_fetch_exceptions());
            }
            {
                // data-defs-for-priority-filtering is public and takes read-coverage-data-fn and
                // data-defs. Its doc string describes keeping path trees in place of full coverage
                // data and dropping invalid or failed entries.
                Var var = data_validator__init.const__75;
                var.setMeta((IPersistentMap)const__78);
                var.bindRoot(new data_validator$data_defs_for_priority_filtering());
            }
            {
                // new-applicable-coverage-data-for* has no :private key, unlike
                // applicable-coverage-data-for*, so it is visible outside the namespace.
                Var var = data_validator__init.const__79;
                var.setMeta((IPersistentMap)const__82);
                var.bindRoot(new data_validator$new_applicable_coverage_data_for_STAR_());
            }
            {
                // applicable-coverage-data-for is bound last. Its destructured keys add
                // extended-coverage-data-matching to the git client, repo path, analyzed commit
                // and read function.
                Var var = data_validator__init.const__83;
                var.setMeta((IPersistentMap)const__86);
                var.bindRoot(new data_validator$applicable_coverage_data_for());
            }
        } catch(Throwable t) {
            // Util.sneakyThrow rethrows the original Throwable unchanged, even a checked one, so
            // the real cause is not wrapped. The throw keyword is there only for Java's flow
            // analysis.
            throw Util.sneakyThrow( t );
        }

    }

    /**
     * RT.var interns each Var in its namespace, creating the namespace if needed. That way the
     * Vars exist, unbound, before load gives them roots.
     */
    public static void __init0() {
        const__0 = (Var)RT.var("clojure.core", "in-ns");
        const__1 = (AFn)Symbol.intern(null, "ixravan.features.code-coverage.data-validator");
        const__2 = (AFn)Symbol.intern(null, "clojure.core");
        const__3 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "commit-sha-is?");
        // RT.map takes alternating keys and values. Here they are :private true, :arglists as a
        // list of argument vectors, and the :line, :column and :file source location.
        const__12 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "sha"), RT.map(RT.keyword((String)null, "keys"), Tuple.create(Symbol.intern((String)null, "commit-sha")), RT.keyword((String)null, "as"), Symbol.intern((String)null, "_coverage-data-def")))})), RT.keyword((String)null, "line"), Integer.valueOf(10), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__13 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "is-ancestor?");
        // Keywords are interned, so the same name always yields the same instance. This lets all
        // three multimethods share these two dispatch values.
        const__14 = (Keyword)RT.keyword((String)null, "command");
        const__15 = (Keyword)RT.keyword((String)null, "function");
        const__16 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "vcs-files-changed");
        const__17 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "most-similar-ancestor");
        // The arglists here hold one four-symbol vector, the same shape reused in const__25.
        const__20 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "git-client"), Symbol.intern((String)null, "repo-path"), Symbol.intern((String)null, "available-commits"), Symbol.intern((String)null, "analyzed-commit"))})), RT.keyword((String)null, "line"), Integer.valueOf(34), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__21 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "most-applicable-commit");
        const__25 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "git-client"), Symbol.intern((String)null, "repo-path"), Symbol.intern((String)null, "available-commits"), Symbol.intern((String)null, "analyzed-commit"))})), RT.keyword((String)null, "doc"), "Returns the most applicable commit and which files have changed since", RT.keyword((String)null, "line"), Integer.valueOf(44), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__26 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "subpath-compare");
        // A doc string is just another key/value pair in the map. Maps without one, such as
        // const__12, simply have no :doc key.
        const__29 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "existing-subpath"), Symbol.intern((String)null, "new-subpath"))})), RT.keyword((String)null, "doc"), "A (possibly) temporary way to avoid extra comparisons. We hope in the\n  future that no one will use subpaths anymore, but in the short\n  medium term (saying this in 2025) it still makes sense to run this check.", RT.keyword((String)null, "line"), Integer.valueOf(55), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__30 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "path-tree-compare");
        // An RT.map inside the arglists vector records map destructuring, pairing each local
        // symbol with the :path-tree key.
        const__33 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(RT.map(Symbol.intern((String)null, "existing-paths"), RT.keyword((String)null, "path-tree")), RT.map(Symbol.intern((String)null, "new-paths"), RT.keyword((String)null, "path-tree")))})), RT.keyword((String)null, "line"), Integer.valueOf(65), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__34 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "data-def-supersedes?");
        const__37 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "existing-dd"), Symbol.intern((String)null, "new-dd"))})), RT.keyword((String)null, "doc"), "Takes two code coverage data definitions and decides if they are\n  equivalent, that is whether the more recent of the two should\n  supersede the older one, or if both should be kept. \n\n  Both would need to be kept if they correspond to different coverage\n  types or if they do not reference the same files.\n\n  We consider that two data definitions correspond to the same files if 85%\n  of the files are in both data definitions.", RT.keyword((String)null, "line"), Integer.valueOf(97), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__38 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "validate-result");
        const__41 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "repo-path"), Symbol.intern((String)null, "available-commit-shas"), Symbol.intern((String)null, "commit-sha"), Symbol.intern((String)null, "analyzed-commit"))})), RT.keyword((String)null, "line"), Integer.valueOf(125), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__42 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "new-validate-result");
        const__45 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "repo-path"), Symbol.intern((String)null, "available-commit-shas"), Symbol.intern((String)null, "applicable-commit-shas"), Symbol.intern((String)null, "analyzed-commit"))})), RT.keyword((String)null, "line"), Integer.valueOf(151), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__46 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "applicable-coverage-data-for*");
        const__49 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(RT.map(RT.keyword((String)null, "keys"), Tuple.create(Symbol.intern((String)null, "git-client"), Symbol.intern((String)null, "repo-path"), Symbol.intern((String)null, "_coverage-data-fn"), Symbol.intern((String)null, "analyzed-commit"))), Symbol.intern((String)null, "coverage-data-defs"))})), RT.keyword((String)null, "line"), Integer.valueOf(186), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__50 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "replace-superseded-data-defs");
        const__53 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "coverage-data-defs"))})), RT.keyword((String)null, "doc"), "We don't know which coverage-data-defs are still valid, or have\n  been superseded by more recent data. \n\n  This function supposes that the `coverage-data-defs` are sorted by\n  date, oldest first. It replaces the older version of any\n  data-def that has been superseded. \n\n  In most cases, this should be called through\n  `faster-replace-superseded-data-defs` which can help avoid a lot\n  of unnecessary, repeated comparisons.", RT.keyword((String)null, "line"), Integer.valueOf(199), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__54 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "sublists");
        const__57 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "data-defs"))})), RT.keyword((String)null, "line"), Integer.valueOf(222), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__58 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "faster-replace-superseded-data-defs");
        const__61 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "coverage-data-defs"))})), RT.keyword((String)null, "doc"), "This is an optimization around `replace-superseded-data-defs` that\n  limits the number of comparisons required by breaking the original\n  sequence into sub-sequences that are potentially comparable, thus\n  eliminating many multiple comparisons.\n\n  In the worst case of `replace-superseded-data-defs`, if no data def\n  supersedes the first item added to the list, then every subsequent\n  item is compared to the first. In cases where there are no items\n  that match, then you end up with n^2 comparisons. This function helps by\n  splitting n into multiple smaller ns when possible.", RT.keyword((String)null, "line"), Integer.valueOf(228), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        // long-hash-for gets only its Var here, with no metadata map, matching the other two
        // multimethod Vars.
        const__62 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "long-hash-for");
        const__63 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "ensure-analyzed-commit-is-first");
        const__66 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "analyzed-commit"), Symbol.intern((String)null, "coverage-data-defs"))})), RT.keyword((String)null, "doc"), "We want to prioritize code coverage data with a sha that exactly\n  matches the analysis commit. Ancestor commits that with more recent\n  `:created-by` dates would break that logic. These are probably edge\n  cases that could occur if code coverage is uploaded for an older\n  branch.", RT.keyword((String)null, "line"), Integer.valueOf(260), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__67 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "malformed-path?");
        const__70 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "path"))})), RT.keyword((String)null, "line"), Integer.valueOf(275), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__71 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "log-and-swallow-fetch-exceptions");
        const__74 = (AFn)RT.map(RT.keyword((String)null, "private"), Boolean.TRUE, RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "fetch-fn"))})), RT.keyword((String)null, "doc"), "There's a possible race condition if (as we recommend) you run an\n  analysis immediately after the upload. The housekeeping may take\n  some time to complete, and since it runs in a future, it's possible\n  that some of the data definitions sent to the analysis library are\n  no longer valid. We need to be able to ignore these (ie. filter them\n  out) without failing the entire analysis.", RT.keyword((String)null, "line"), Integer.valueOf(284), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__75 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "data-defs-for-priority-filtering");
        const__78 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern((String)null, "read-coverage-data-fn"), Symbol.intern((String)null, "data-defs"))})), RT.keyword((String)null, "doc"), "Fetches the coverage file and pre-computes the path-trees for each\n  coverage data definition. Tries to avoid excessive memory use by not\n  keeping the complete coverage data but keeps instead the more\n  compact tree form. \n\n  Also filters out data definitions with invalid paths or when the\n  data fetch fails..", RT.keyword((String)null, "line"), Integer.valueOf(300), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__79 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "new-applicable-coverage-data-for*");
        const__82 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(RT.map(RT.keyword((String)null, "keys"), Tuple.create(Symbol.intern((String)null, "git-client"), Symbol.intern((String)null, "repo-path"), Symbol.intern((String)null, "read-coverage-data-fn"), Symbol.intern((String)null, "analyzed-commit"))), Symbol.intern((String)null, "coverage-data-defs"))})), RT.keyword((String)null, "line"), Integer.valueOf(325), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
        const__83 = (Var)RT.var("ixravan.features.code-coverage.data-validator", "applicable-coverage-data-for");
        // This last map also lists the read-coverage-data-fn and extended-coverage-data-matching
        // keys that applicable-coverage-data-for destructures.
        const__86 = (AFn)RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(RT.map(RT.keyword((String)null, "keys"), Tuple.create(Symbol.intern((String)null, "git-client"), Symbol.intern((String)null, "repo-path"), Symbol.intern((String)null, "analyzed-commit"), Symbol.intern((String)null, "extended-coverage-data-matching"), Symbol.intern((String)null, "read-coverage-data-fn"))), Symbol.intern((String)null, "coverage-data-defs"))})), RT.keyword((String)null, "doc"), "Returns the data defs that are applicable to the specified repo-path", RT.keyword((String)null, "line"), Integer.valueOf(347), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "ixravan/features/code_coverage/data_validator.clj");
    }
}
