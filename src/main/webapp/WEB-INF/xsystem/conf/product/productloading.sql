-- Start data the code needs but never writes itself, run by ProductDataInitializtion after
-- productloading.xml (statements end with a semicolon, so comments hold none, and each must be
-- harmless when run again at the next start).
-- ModuleManager and GuideAction show a module or menu only to users with a permission row
-- (ISYS_PURVIEW) on it, and nothing grants one to the default admin. So every module and menu
-- that has no permission row at all is given a read row (PURVIEW 0) for the user admin. Objects
-- with rows of their own are left as they are. IDs continue after the largest numeric ID.
INSERT INTO ISYS_PURVIEW (ID, ROLE_ID, ROLE_NAME, ROLE_TYPE, OBJ_ID, OBJ_NAME, OBJ_TYPE, OBJ_TABLE,
    PURVIEW, PURVIEW_INHERIT, USER_ID, USER_NAME)
SELECT K.N + ROW_NUMBER() OVER (ORDER BY M.ID), U.ID, U.NAME, 'user', M.ID, M.NAME, 'module',
    'ISYS_MODULE', 0, 0, U.ID, U.NAME
FROM ISYS_MODULE M
JOIN ISYS_USER U ON U.LOGID = 'admin'
JOIN (SELECT COALESCE(MAX(CAST(ID AS DECIMAL(30,0))), 0) AS N FROM ISYS_PURVIEW) K
WHERE NOT EXISTS (SELECT 1 FROM ISYS_PURVIEW P WHERE P.OBJ_ID = M.ID AND P.OBJ_TYPE = 'module');

INSERT INTO ISYS_PURVIEW (ID, ROLE_ID, ROLE_NAME, ROLE_TYPE, OBJ_ID, OBJ_NAME, OBJ_TYPE, OBJ_TABLE,
    PURVIEW, PURVIEW_INHERIT, USER_ID, USER_NAME)
SELECT K.N + ROW_NUMBER() OVER (ORDER BY M.ID), U.ID, U.NAME, 'user', M.ID, M.NAME, 'menu',
    'ISYS_MODULE_MENU', 0, 0, U.ID, U.NAME
FROM ISYS_MODULE_MENU M
JOIN ISYS_USER U ON U.LOGID = 'admin'
JOIN (SELECT COALESCE(MAX(CAST(ID AS DECIMAL(30,0))), 0) AS N FROM ISYS_PURVIEW) K
WHERE NOT EXISTS (SELECT 1 FROM ISYS_PURVIEW P WHERE P.OBJ_ID = M.ID AND P.OBJ_TYPE = 'menu');
