/*
 * Applies database update scripts, in a fixed order, to an Oracle or SQL Server connection.
 * execute(Connection) reads the object names listed in TSISNK, picks the "oracle" or "mssql"
 * subdirectory, and reads the order file. For each listed name it parses the matching .sql file
 * into DBScript objects and runs them. executeDBScripts skips blocked objects, checks each
 * script's execution condition against the data dictionary, and passes failures to the
 * DBErrorHandler, which answers retry, ignore or abort. SyncTableManager may then derive extra
 * scripts, which run the same way. currentScriptFileName and currentDBScript hold progress; error
 * messages and the getters read them.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.pkgextension.SkWExtScriptParser;
import br.com.meldaria.skw.environment.sync.SyncTableManager;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.db.tag.Column;
import br.com.meldaria.skw.environment.utils.DefaultDbErrorHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.ExceptionNavigator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptRunner {

    /**
     * Turns one script file into a list of DBScript objects; only the file-based processSQL uses
     * it.
     */
    private DBScriptParser dbScriptParser;

    private DataSource dataSource;

    /**
     * Root directory; execute(Connection) reads from its "oracle" or "mssql" child, never from the
     * root itself.
     */
    private File dbScriptDir;

    /**
     * Maps a bare file name to its .sql file in the chosen subdirectory. It is rebuilt on each
     * execute(Connection) call, and names from the order file must match its keys exactly, case
     * included.
     */
    private Map<String, File> scriptFileMap;

    /**
     * Set before each file is processed and never reset, so after a run it still names the last
     * file attempted.
     */
    private String currentScriptFileName;

    /**
     * The script being run or last run; executeDBScripts sets it, and the error paths use it both
     * for messages and for the DBScriptError passed to the handler.
     */
    private DBScript currentDBScript;

    /**
     * Object names read from TSISNK. The set is never cleared, so repeated loads only add names,
     * and any script whose getNomeObjeto is in it is skipped with a warning.
     */
    private Set<String> objetosTSISNK;

    /**
     * When true, a script may require a version one above the database's. With the database at 9,
     * a script requiring 10 passes in this mode and aborts otherwise.
     */
    private boolean updSysMode;

    private DBErrorHandler scriptErrorHndl;

    private MsgHandler msgHndl;

    /**
     * Finds the fixed owner prefix in any letter case; getFitSQL uses it to rewrite object owners.
     */
    private static final Pattern MELDARIA_OWNER_PATTERN = Pattern.compile("MELDARIA\\.", Pattern.CASE_INSENSITIVE);

    /**
     * When true, executeDBScripts neither gates scripts by version nor writes VERSAOATUALDB.
     */
    private boolean isDevVersion = false;


    /**
     * Same as the five-argument constructor with isDevVersion false.
     */
    public ScriptRunner(DataSource dataSource, File dbScriptDirPath, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl) {
        this(dataSource, dbScriptDirPath, msgHndl, scriptErrorHndl, false);
    }


    public ScriptRunner(DataSource dataSource, File dbScriptDirPath, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl, boolean isDevVersion) {
        this.dataSource = dataSource;
        this.dbScriptDir = dbScriptDirPath;
        this.msgHndl = msgHndl;
        this.scriptErrorHndl = scriptErrorHndl;
        this.objetosTSISNK = new HashSet<String>();
        this.dbScriptParser = new DBScriptParser();
        this.isDevVersion = isDevVersion;
        // Version gating starts in update-system mode; callers switch it off through setUpdSysMode
        // before running.
        updSysMode = true;
    }


    public void setUpdSysMode(boolean updSysMode) {
        this.updSysMode = updSysMode;
    }


    /**
     * Adds every OBJETO from TSISNK to objetosTSISNK. Any failure is only logged as a warning, so
     * the run goes on with whatever names were read, possibly none.
     */
    private void loadLockedScripts(Connection conn) {
        Statement stTsinsk = null;
        ResultSet rs = null;
        try {
            stTsinsk = conn.createStatement();
            rs = stTsinsk.executeQuery("SELECT OBJETO FROM TSISNK");
            while (rs.next()) {
                objetosTSISNK.add(rs.getString(1));
            }

        } catch (Exception e) {
            msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não foi possível obter objetos da tabela TSINK: " + ExceptionNavigator.getLastNotEmptyMessage(e), e);
        } finally {
            EnvironmentUtil.close(rs);
            EnvironmentUtil.close(stTsinsk);
        }
    }


    /**
     * Runs files in the order listed by getFileOrder, not directory order, so .sql files left out
     * of the order file never run. A listed name with no matching .sql file throws
     * IllegalStateException.
     */
    public void execute(Connection conn) throws Exception {
        try {
            loadLockedScripts(conn);

            File dbScriptFilesDir;

            // The database type picks the script dialect; the other dialect's directory is
            // ignored.
            if (dataSource.isOracleType()) {
                dbScriptFilesDir = new File(this.dbScriptDir, "oracle");
            } else {
                dbScriptFilesDir = new File(this.dbScriptDir, "mssql");
            }

            if (dbScriptFilesDir == null || !dbScriptFilesDir.exists()) {
                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não há scripts de banco de dados!");
                return;
            }

            // A missing or unreadable order file returns null, so the method logs a warning and
            // returns without running anything.
            Collection<String> scriptFiles = getFileOrder(dbScriptFilesDir);

            if (scriptFiles == null) {
                msgHndl.showMsg(MsgHandler.MsgType.WARN, "Não há scripts de banco de dados!");
                return;
            }

            this.scriptFileMap = new HashMap<String, File>();

            File[] files = dbScriptFilesDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().toLowerCase().endsWith(".sql");
                }
            });

            for (File file : files) {
                String fileName = file.getName();
                this.scriptFileMap.put(fileName, file);
            }

            // currentScriptFileName is assigned before the lookup so that a missing file is named
            // in the error report.
            for (Iterator<String> scriptFileOrderIte = scriptFiles.iterator(); scriptFileOrderIte.hasNext(); ) {
                currentScriptFileName = scriptFileOrderIte.next();
                File file = scriptFileMap.get(currentScriptFileName);
                if (file == null) {
                    throw new IllegalStateException("O arquivo " + currentScriptFileName + " não foi encontrado no diretório de scripts");
                } else {
                    this.processSQL(file, conn);
                }

            }

        } catch (AbortException ae) {
            // AbortException is rethrown without the file and script report, since the abort path
            // has already produced its own message.
            throw ae;
        } catch (Exception e) {
            // Builds a report from the file and script being processed when the error happened,
            // shows it as ERROR, then rethrows the original exception.
            StringBuilder stb = new StringBuilder();
            if (currentScriptFileName != null) {
                stb.append("\nArquivo de Script: ").append(currentScriptFileName);
            } else {
                stb.append("\nArquivo corrente de script não definido");
            }

            if (currentDBScript != null) {
                stb.append("\nScript corrente: ").append(currentDBScript.getId()).append("\n   ");
                if (currentDBScript.getNome() != null) {
                    stb.append(currentDBScript.getNome());
                }
            } else {
                stb.append("\nNão há um script corrente definido para execução");
            }
            msgHndl.showMsg(MsgHandler.MsgType.ERROR, stb.toString(), e);
            throw e;
        }
    }


    /**
     * Decides whether a script runs. "SEMPRE" returns true with no query. Otherwise it builds a
     * SELECT 1 against the dialect's catalog for the object, and the answer depends only on
     * whether any row exists. Unknown object types throw IllegalArgumentException before any
     * query. An unknown condition throws only after the query has run.
     */
    private boolean checkExecution(String executeCondition, String tableName,
                                   String objectName, String objectType, Connection conn)
            throws Exception {


        if ("SEMPRE".equalsIgnoreCase(executeCondition)) {
            return true;
        } else {
            StringBuffer sql = new StringBuffer();
            PreparedStatement ps = null;
            try {
                boolean useXTYPE;
                boolean isParameter;
                boolean isColumn;
                boolean useNAME;
                // On Oracle each type maps to a USER_* dictionary view. PROCEDURE and FUNCTION
                // share USER_PROCEDURES, and the four constraint-like types share
                // USER_CONSTRAINTS.
                if (dataSource.isOracleType()) {
                    String table;
                    String column;
                    isParameter = false;
                    isColumn = false;
                    if ("TABLE".equalsIgnoreCase(objectType)) {
                        table = "USER_TABLES";
                        column = "TABLE_NAME";
                    } else if ("COLUMN".equalsIgnoreCase(objectType)) {
                        table = "USER_TAB_COLUMNS";
                        column = "COLUMN_NAME";
                        isColumn = true;
                    } else if ("CONSTRAINT".equalsIgnoreCase(objectType) || "DEFAULT".equalsIgnoreCase(objectType) || "PRIMARY KEY".equalsIgnoreCase(objectType) || "FOREIGN KEY".equalsIgnoreCase(objectType)) {
                        table = "USER_CONSTRAINTS";
                        column = "CONSTRAINT_NAME";
                    } else if ("INDEX".equalsIgnoreCase(objectType)) {
                        table = "USER_INDEXES";
                        column = "INDEX_NAME";
                    } else if ("VIEW".equalsIgnoreCase(objectType)) {
                        table = "USER_VIEWS";
                        column = "VIEW_NAME";
                    } else if ("PROCEDURE".equalsIgnoreCase(objectType)) {
                        table = "USER_PROCEDURES";
                        column = "OBJECT_NAME";
                    } else if ("FUNCTION".equalsIgnoreCase(objectType)) {
                        table = "USER_PROCEDURES";
                        column = "OBJECT_NAME";
                    } else if ("TRIGGER".equalsIgnoreCase(objectType)) {
                        table = "USER_TRIGGERS";
                        column = "TRIGGER_NAME";
                    } else {
                        if (!"PARAMETRO".equalsIgnoreCase(objectType)) {
                            throw new IllegalArgumentException("Tipo de objeto inválido: " + objectType);
                        }
                        table = "TSIPAR";
                        column = "CHAVE";
                        isParameter = true;
                    }
                    sql.append("SELECT 1 FROM ").append(table).append(" WHERE ").append(column)
                            .append(" = ?");
                    // Columns are also filtered by owning table. The object name is uppercased,
                    // but tableName is bound exactly as given.
                    if (!isParameter && isColumn) {
                        sql.append(" AND TABLE_NAME = ?");
                    }
                    ps = conn.prepareStatement(sql.toString());
                    ps.setString(1, objectName.toUpperCase());
                    if (!isParameter && isColumn) {
                        ps.setString(2, tableName);
                    }
                } else {
                    // On SQL Server most types use SYSOBJECTS filtered by an XTYPE code. For
                    // COLUMN the query becomes "SELECT 1 FROM SYSOBJECTS O, SYSCOLUMNS C WHERE
                    // C.NAME = ? AND O.XTYPE = ? AND O.NAME = ? AND C.ID = O.ID", bound to the
                    // name, "U" and the table.
                    String table = "SYSOBJECTS O";
                    String column = "O.NAME";
                    String object = null;
                    isParameter = false;
                    isColumn = false;
                    if ("TABLE".equalsIgnoreCase(objectType)) {
                        object = "U";
                    } else if ("COLUMN".equalsIgnoreCase(objectType)) {
                        table = "SYSOBJECTS O, SYSCOLUMNS C";
                        column = "C.NAME";
                        object = "U";
                        isColumn = true;
                    } else if ("CONSTRAINT".equalsIgnoreCase(objectType)) {
                        object = "C";
                    } else if ("FOREIGN KEY".equalsIgnoreCase(objectType)) {
                        object = "F";
                    } else if ("PRIMARY KEY".equalsIgnoreCase(objectType)) {
                        object = "PK";
                    } else if ("INDEX".equalsIgnoreCase(objectType)) {
                        // INDEX leaves object null, so the query adds no XTYPE filter and matches
                        // on I.NAME alone.
                        table = "SYSINDEXES I";
                        column = "I.NAME";
                    } else if ("VIEW".equalsIgnoreCase(objectType)) {
                        object = "V";
                    } else if ("PROCEDURE".equalsIgnoreCase(objectType)) {
                        object = "P";
                    } else if ("FUNCTION".equalsIgnoreCase(objectType)) {
                        object = "FN";
                    } else if ("TRIGGER".equalsIgnoreCase(objectType)) {
                        object = "TR";
                    } else if ("DEFAULT".equalsIgnoreCase(objectType)) {
                        object = "D";
                    } else {
                        if (!"PARAMETRO".equalsIgnoreCase(objectType)) {
                            throw new IllegalArgumentException("Tipo de objeto inválido: " + objectType);
                        }
                        table = "TSIPAR";
                        column = "CHAVE";
                        // Although "PAR" is set here, isParameter keeps the XTYPE clause out, so
                        // the query is only CHAVE = ?.
                        object = "PAR";
                        isParameter = true;
                    }
                    useXTYPE = false;
                    useNAME = false;
                    sql.append("SELECT 1 FROM ").append(table).append(" WHERE ").append(column)
                            .append(" = ?");
                    if (!isParameter) {
                        if (object != null) {
                            sql.append(" AND O.XTYPE = ?");
                            useXTYPE = true;
                        }
                        if (isColumn) {
                            sql.append(" AND O.NAME = ? AND C.ID = O.ID");
                            useNAME = true;
                        }
                    }
                    // Binding follows the clauses appended above: XTYPE at index 2 and the table
                    // at 3 when both exist, or the table at 2 when there is no XTYPE filter.
                    ps = conn.prepareStatement(sql.toString());
                    ps.setString(1, objectName.toUpperCase());
                    if (useXTYPE) {
                        ps.setString(2, object);
                        if (useNAME) {
                            ps.setString(3, tableName);
                        }
                    } else if (useNAME) {
                        ps.setString(2, tableName);
                    }
                }
                ResultSet rs = ps.executeQuery();
                if ("SE_EXISTIR".equalsIgnoreCase(executeCondition)) {
                    boolean exist = rs.next();
                    rs.close();
                    return exist;
                }
                if ("SE_NAO_EXISTIR".equalsIgnoreCase(executeCondition)) {
                    boolean exist = rs.next();
                    rs.close();
                    return !exist;
                }

                throw new IllegalArgumentException("Condição de execução inválida: " + executeCondition);
            } finally {
                EnvironmentUtil.close(ps);
            }
        }
    }


    /**
     * Copies each column's name into a new array of the same length, keeping the order.
     */
    private String[] columnsToNamesArray(Column[] columns) {
        String[] names = new String[columns.length];
        int i = 0;
        for (Column column : columns) {
            names[i] = column.getName();
            i++;
        }
        return names;
    }


    /**
     * Reads "order_files_db_update" in the given directory, one file name per line. Blank lines
     * and duplicates are kept, so a duplicate file runs twice. It returns null when the file is
     * absent or reading fails, and a failure is logged only at DEBUG level.
     */
    private Collection<String> getFileOrder(File dirInfo) {
        File fileOrder = new File(dirInfo, "order_files_db_update");
        if (!fileOrder.exists()) {
            return null;
        }
        Collection<String> fileNameOrder = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileOrder));
            String line;
            while ((line = in.readLine()) != null) {
                fileNameOrder.add(line);
            }
            in.close();
            return fileNameOrder;
        } catch (IOException e) {
            msgHndl.showMsg(MsgHandler.MsgType.DEBUG, "Erro ao carregar ordem de execução dos scripts!");
        }
        return null;
    }

    /**
     * Runs a list already parsed, with no directory or order file. It still loads TSISNK and runs
     * the sync step.
     */
    public void execute(Connection conn, List<DBScript> scripts) throws Exception {
        loadLockedScripts(conn);
        processSQL(scripts, conn);
    }


    /**
     * Logs the file name, parses the whole file, and hands the full list to the list-based
     * processSQL.
     */
    private void processSQL(File file, Connection conn) throws Exception {
        msgHndl.showMsg(MsgHandler.MsgType.INFO, "\nProcessando arquivo " + file.getName());
        List<DBScript> dbScripts = dbScriptParser.parse(file);
        processSQL(dbScripts, conn);
    }

    /**
     * The given scripts run first. SyncTableManager then derives extra scripts from the same list,
     * and these go through executeDBScripts again, facing the same version, TSISNK and condition
     * checks.
     */
    private void processSQL(List<DBScript> scripts, Connection conn) throws Exception {
        executeDBScripts(scripts, conn);
        msgHndl.showMsg(MsgHandler.MsgType.INFO, "\nVerificando se o banco de dados é sincronizado...");
        List<DBScript> syncScripts = SyncTableManager.processScripts(scripts, conn);
        if (!syncScripts.isEmpty()) {
            msgHndl.showMsg(MsgHandler.MsgType.INFO, "Ajustando tabelas de sincronização");
            executeDBScripts(syncScripts, conn);
        }
    }


    /**
     * Runs scripts one by one on a single Statement, keeping a cursor whose advance depends on
     * goNext so that a RETRY answer re-runs the same script. Blocked objects are skipped, and
     * condition checks decide whether each script runs. In version mode the highest script version
     * reached is written back to TSIPAR at the end.
     */
    public void executeDBScripts(List<DBScript> scripts, Connection conn) throws Exception {
        Statement stmt = null;
        boolean unifiedScriptsVersion = false;
        // Only the first script decides the mode: version gating applies when its getWge is null.
        // An empty or null list leaves gating off.
        if (scripts != null && !scripts.isEmpty() && scripts.get(0).getWge() == null) {
            unifiedScriptsVersion = true;
        }
        try {
            stmt = conn.createStatement();

            // The version is read once. oldVersaoAtualDb stays fixed as the skip baseline, while
            // versaoAtualDb moves forward as scripts are accepted.
            BigDecimal versaoAtualDb = EnvironmentUtil.getMGEDBScriptVersion(conn);

            int oldVersaoAtualDb = versaoAtualDb.intValue();

            Iterator<DBScript> scriptsInExecIte = scripts.iterator();

            boolean goNext = true;

            Set<String> negativeCheckExecScripts = new LinkedHashSet<String>();

            StringBuilder execMsg = new StringBuilder();
            // The loop continues while a retry is pending even when the iterator is exhausted, so
            // retrying the last script still works.
            while (!goNext || scriptsInExecIte.hasNext()) {
                try {
                    if (goNext) {
                        currentDBScript = scriptsInExecIte.next();
                    }

                    // Scripts already applied to the database version are skipped
                    if (unifiedScriptsVersion && !isDevVersion && versaoAtualDb != null) {
                        if ((currentDBScript.getRequer() != null)) {
                            // With updSysMode true, a database at 9 accepts requer 10, since 9 < 9
                            // is false. With it false, 9 < 10 throws AbortException, which the
                            // catch below does not swallow.
                            if (versaoAtualDb.intValue() < (currentDBScript.getRequer().intValue() - (updSysMode ? 1 : 0))) {
                                throw new AbortException("É preciso atualizar a base até a versão " + currentDBScript.getRequer());
                            }
                        }
                        // The comparison uses the starting version. With a baseline of 120, a
                        // script with ocorrencia 118 is skipped and one with 121 runs.
                        if (currentDBScript.getOcorrencia() != null && oldVersaoAtualDb >= currentDBScript.getOcorrencia().intValue()) {
                            continue;
                        }
                        // The version advances before the script runs. A script that later fails
                        // and is ignored still counts toward the value written at the end.
                        versaoAtualDb = currentDBScript.getOcorrencia() != null ? currentDBScript.getOcorrencia() : versaoAtualDb;
                    }

                    // This check comes after the version step, so a blocked script still advances
                    // versaoAtualDb.
                    if (objetosTSISNK.contains(currentDBScript.getNomeObjeto())) {
                        StringBuilder stb = new StringBuilder();
                        stb.append("Script ").append(currentDBScript.getId())
                                .append(" foi IGNORADO, pois o objeto ").append(currentDBScript.getNomeObjeto())
                                .append(" consta na tabela TSISNK");
                        msgHndl.showMsg(MsgHandler.MsgType.WARN, stb.toString());
                        continue;
                    }

                    // A false condition records the id for the summary instead of executing. The
                    // success line below is logged in both cases.
                    if (checkExecution(currentDBScript.getExecutar(),
                            currentDBScript.getNomeTabela(), currentDBScript.getNomeObjeto(),
                            currentDBScript.getTipoObjeto(), conn)) {
                        msgHndl.showMsg(MsgHandler.MsgType.INFO,
                                "Processando script " + currentDBScript.getId() + "...");
                        // The SQL may be rewritten for the connected user first; see getFitSQL.
                        String sqlScript = getFitSQL(currentDBScript);
                        stmt.execute(sqlScript);
                    } else {
                        negativeCheckExecScripts.add(currentDBScript.getId());
                    }

                    execMsg.setLength(0);
                    execMsg.append("Script ").append(currentDBScript.getId()).append(" executado com sucesso!");

                    if (currentDBScript.getOcorrencia() != null) {
                        execMsg.append(" [").append(currentDBScript.getOcorrencia()).append("]");
                    }
                    msgHndl.showMsg(MsgHandler.MsgType.INFO, execMsg.toString());
                    // Clears any pending retry so the next pass takes a new script.
                    goNext = true;

                } catch (Throwable e) {
                    // The handler receives the cause of the throwable, or the throwable itself when
                    // it has no cause, unwrapped one level when it is an InvocationTargetException.
                    Throwable e1 = e.getCause() == null ? e : e.getCause();
                    if (e1 instanceof InvocationTargetException) {
                        e1 = ((InvocationTargetException) e1).getTargetException();
                    }
                    // RETRY sets goNext false, so the next pass reuses currentDBScript without
                    // advancing. IGNORE moves on. ABORT throws AbortException, which
                    // execute(Connection) rethrows unchanged.
                    DBErrorHandler.Answer answer = scriptErrorHndl.onScriptError(new DBScriptError(currentDBScript, e1));
                    switch (answer) {
                        case RETRY:
                            goNext = false;
                            msgHndl.showMsg(MsgHandler.MsgType.WARN, "Executando script " + currentDBScript.getId() + " NOVAMENTE...");
                            break;
                        case IGNORE:
                            goNext = true;
                            msgHndl.showMsg(MsgHandler.MsgType.WARN, "Script " + currentDBScript.getId() + " IGNORADO!");
                            break;
                        case ABORT:
                            throw new AbortException("Processo de atualização abortado pelo usuário durante execução do script " + currentDBScript.getId());
                    }
                }
            }

            // The LinkedHashSet logs each condition-skipped id once, in first-seen order, as DEBUG
            // information rather than as an error.
            if (!negativeCheckExecScripts.isEmpty()) {
                StringBuilder stb = new StringBuilder();
                stb.append("Por causa das condições de execução (SE_EXISTIR e SE_NAO_EXISTIR) os seguintes script não foram processados: ");
                for (String nroScript : negativeCheckExecScripts) {
                    stb.append("\n").append(nroScript);
                }
                stb.append("\n\n O fato destes scripts não terem sido executados NÃO consiste em erro e sim um comportamento.")
                        .append("\nEsta lista consta no log apenas por questões de informação\n");
                msgHndl.showMsg(MsgHandler.MsgType.DEBUG, stb.toString());
            }

            // Writes the final version to TSIPAR under VERSAOATUALDB. The confirmation is shown
            // only when exactly one row was updated.
            if (unifiedScriptsVersion && versaoAtualDb != null && !isDevVersion) {
                if (stmt.executeUpdate("UPDATE TSIPAR SET INTEIRO = " + versaoAtualDb
                        + " WHERE CHAVE = 'VERSAOATUALDB'") == 1) {
                    msgHndl.showMsg(MsgHandler.MsgType.INFO, "O parâmetro VERSAOATUALDB foi atualizado para " + versaoAtualDb);
                }
            }
        } finally {
            // The statement is closed whatever the outcome, including abort.
            EnvironmentUtil.close(stmt);
        }


    }


    private String getFitSQL(DBScript dbScript) {
        // Windows line endings become "\n" before any rewrite, for every dialect.
        String sql = dbScript.getScript().replace("\r\n", "\n");
        // The owner rewriting happens only on SQL Server and only when the user differs from
        // MELDARIA, ignoring case.
        if (dataSource.isMSSQLType() && !dataSource.getUser().toUpperCase().equals("MELDARIA")) {
            String tipoObjeto = dbScript.getTipoObjeto();
            // The type is checked by substring containment, so "PROCEDURE", "FUNCTION" and
            // "TRIGGER" match, while a type such as "TABLE" returns the normalized SQL unchanged.
            if ("TRIGGER-FUNCTION-PROCEDURE".contains(tipoObjeto)) {
                String owner = dataSource.getUser() + ".";
                Matcher m = MELDARIA_OWNER_PATTERN.matcher(sql);
                // Each match of the owner pattern, in any letter case, is replaced by the user
                // name plus ".". For user APP, an owner-prefixed "P1" becomes "APP.P1".
                while (m.find()) {
                    sql = sql.replace(m.group(), owner);
                }
                sql = sql.replaceAll("MELDARIA\\.",
                        dataSource.getDatabaseName() + ".");
                return sql;
            } else {
                return sql;
            }
        } else {
            return sql;
        }

    }


    /**
     * The file being processed, or the last one processed; it stays set after execute returns or
     * fails.
     */
    public String getCurrentScriptFileName() {
        return this.currentScriptFileName;
    }


    /**
     * The script being run, or the last one run; it stays set after execution ends, so callers can
     * report it after a failure.
     */
    public DBScript getCurrentDBScript() {
        return this.currentDBScript;
    }


    /**
     * Builds a DataSource, parses one script file with SkWExtScriptParser for the data source's
     * dialect, and calls executeDBScripts directly. This skips the TSISNK load and the sync step,
     * so the null script directory is never read.
     */
    public static void main(String[] args) throws Exception {
        DataSource ds = new DataSource();
        ds.setHost("192.168.0.210");
        ds.setSidInstance("ORCL");
        ds.setUser("TESTEJAVA");
        ds.setPass("<password>");
        InputStream in = null;
        try {
            in = new FileInputStream("D:\\temp\\scripts\\oracle\\oracle.sql");
            List<DBScript> scripts = SkWExtScriptParser.parse(in, ds.isOracleType());
            ScriptRunner scrRun = new ScriptRunner(
                    ds,
                    null,
                    new DefaultMsgHandler(),
                    new DefaultDbErrorHandler());
            scrRun.executeDBScripts(scripts, ds.getConnection());
        } finally {
            EnvironmentUtil.close(in);
        }
    }

}
