CREATE TABLE T${sandbox.suffix} (ID INTEGER);
CREATE VIEW ${sandbox.aoprefix}V AS SELECT ID FROM T${sandbox.suffix};
